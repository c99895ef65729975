package com.mivorio.dev603083.app934728;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(final f_2 builder) {
        // Decodes images at full 32-bit colour instead of a lower-memory format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
