package com.ixlerel.dev28802.app853565;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decoded images prefer ARGB_8888 over the smaller RGB_565 format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
