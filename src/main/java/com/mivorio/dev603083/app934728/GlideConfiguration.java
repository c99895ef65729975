/*
 * Sets Glide to prefer full 32-bit ARGB_8888 when it decodes bitmaps; registerComponents adds
 * nothing to Glide's own components.
 */
package com.mivorio.dev603083.app934728;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(final android.content.Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
    @Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {}
}
