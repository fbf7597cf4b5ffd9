package com.ixlerel.dev33120.app971323;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {

        // Prefers full 32-bit ARGB decoding, with four bytes per pixel, over a smaller format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
