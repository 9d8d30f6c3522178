package com.ellavel.emagazine.sources;

public interface FiCamera {
    void setPictureDetails(String number, Integer factor, Integer mode);
}
