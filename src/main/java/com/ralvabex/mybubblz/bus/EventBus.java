/*
 * Holds one app-wide set of RxJava PublishSubjects, one per model type, so a poster calls a post
 * method and every current subscriber of the matching observable receives the item. Because
 * PublishSubject does not replay, anything posted before a subscriber attaches is not delivered to
 * it. The instance also carries an update position and a paging cursor that one caller sets and
 * another reads.
 */
package com.ralvabex.mybubblz.bus;

import com.ralvabex.mybubblz.models.Activity;
import com.ralvabex.mybubblz.models.Comments;
import com.ralvabex.mybubblz.models.Edge;
import com.ralvabex.mybubblz.models.Medium;
import com.ralvabex.mybubblz.models.Message;

import java.util.ArrayList;

import rx.Observable;
import rx.subjects.PublishSubject;

public class EventBus {
    private static EventBus mInstance;
    private PublishSubject<Activity> fragmentActivitySubject;
    private PublishSubject<Comments> fragmentCommentsSubject;
    private PublishSubject<Message> fragmentMessageSubject;
    private PublishSubject<Medium> fragmentMediumSubject;
    private PublishSubject<ArrayList<Edge<Medium>>> fragmentAlbumPhotoSubject;
    private int updatePosition = 0;
    private int mediumPosition = 0;
    private String newCursor = "";

    private EventBus() {
        fragmentActivitySubject = PublishSubject.create();
        fragmentCommentsSubject = PublishSubject.create();
        fragmentMessageSubject = PublishSubject.create();
        fragmentMediumSubject = PublishSubject.create();
        fragmentAlbumPhotoSubject = PublishSubject.create();
    }

    /**
     * Creates the instance lazily on the first call, and later calls return the same object, so
     * subjects and stored values are shared by all callers.
     */
    public static EventBus getInstance() {
        if (mInstance == null) {
            mInstance = new EventBus();
        }
        return mInstance;
    }

    /**
     * Exposed as Observable so callers can subscribe but cannot push items through these getters.
     */
    public Observable<Activity> getFragmentActivityObservable() {
        return fragmentActivitySubject;
    }

    public Observable<Comments> getFragmentCommentObservable() {
        return fragmentCommentsSubject;
    }

    public Observable<Message> getFragmentMessageObservable() {
        return fragmentMessageSubject;
    }

    public Observable<Medium> getFragmentMediumObservable() {
        return fragmentMediumSubject;
    }

    public Observable<ArrayList<Edge<Medium>>> getFragmentAlbumPhotoObservable() {
        return fragmentAlbumPhotoSubject;
    }

    /**
     * Each post method emits on the calling thread to the subscribers attached at that moment, and
     * with none attached the item is dropped.
     */
    public void postFragmentActivity(Activity activity) {
        fragmentActivitySubject.onNext(activity);
    }

    public void postFragmentComments(Comments comments) {
        fragmentCommentsSubject.onNext(comments);
    }

    public void postFragmentMessage(Message message) {
        fragmentMessageSubject.onNext(message);
    }

    public void postFragmentMedium(Medium medium) {
        fragmentMediumSubject.onNext(medium);
    }

    public void postFragmentAlbumPhoto(ArrayList<Edge<Medium>> list) {
        fragmentAlbumPhotoSubject.onNext(list);
    }

    public void setUpdatePosition(int updatePosition) {
        this.updatePosition = updatePosition;
    }

    public int getUpdatePosition() {
        return updatePosition;
    }

    public void setNewCursor(String newCursor) {
        this.newCursor = newCursor;
    }

    public String getNewCursor() {
        return newCursor;
    }
}
