/*
 * Stand-in for android-image-cropper's CropImageView, which Maven Central does not serve: only the
 * guideline setting that the app passes.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
