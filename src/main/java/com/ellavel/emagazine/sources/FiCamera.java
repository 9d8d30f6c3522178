/*
 * Declares one callback that takes an image file path with a requested width and height.
 */
package com.ellavel.emagazine.sources;

public interface FiCamera {
    void setPictureDetails(String filePath, Integer askedWidth, Integer askedHeight);
}
