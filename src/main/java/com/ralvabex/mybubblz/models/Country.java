/*
 * Value holder for a country name, its letter code and a dialing code, with the dialing code
 * normalised once in the constructor.
 */
package com.ralvabex.mybubblz.models;

public class Country {

    private String country;

    private String countryLetter;

    private String codeNumber;

    public Country(String country, String countryLetter, String codeNumber) {

        String code;
        // Prefixes a plus sign unless the code is empty or already has one: "34" becomes "+34",
        // while "+34" and "" stay as they are. A null code throws NullPointerException here, and
        // setCodeNumber stores its value without this step.
        if(codeNumber.length() > 0 && codeNumber.charAt(0) != '+') {
            code = "+" + codeNumber;
        }else{
            code = codeNumber;
        }

        this.country = country;
        this.countryLetter = countryLetter;
        this.codeNumber = code;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryLetter() {
        return countryLetter;
    }

    public void setCountryLetter(String countryLetter) {
        this.countryLetter = countryLetter;
    }

    public String getCodeNumber() {
        return codeNumber;
    }

    public void setCodeNumber(String codeNumber) {
        this.codeNumber = codeNumber;
    }
}
