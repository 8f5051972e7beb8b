package com.dorvevik.car.wallpapers;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures global Glide settings during initialization
 */
public class GlideConfiguration implements a {

    /**
     * PREFER_ARGB_8888 decodes at 4 bytes per pixel, so a 1080 x 1920 image takes 8,294,400 bytes,
     * twice its RGB_565 size.
     */
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
