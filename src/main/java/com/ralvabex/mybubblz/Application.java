package com.ralvabex.mybubblz;

public class Application extends android.app.Application {

    public static Application instance;

    private boolean unauthorized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public boolean isUnauthorized() {
        return unauthorized;
    }

    public void setUnauthorized(boolean unauthorized) {
        this.unauthorized = unauthorized;
    }

    public void updateApplicationAfterLogin() {
        unauthorized = false;
    }
}
