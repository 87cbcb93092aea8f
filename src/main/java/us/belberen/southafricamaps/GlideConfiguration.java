/*
 * Configures Glide through its module hooks: applyOptions makes decoded bitmaps prefer 32-bit
 * ARGB_8888, and registerComponents adds no custom components.
 */
package us.belberen.southafricamaps;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 stores four bytes per pixel, keeping alpha and full colour at twice the memory
        // of RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
        // Nothing to register
    }
}
