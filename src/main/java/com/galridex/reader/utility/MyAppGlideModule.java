/*
 * Empty AppGlideModule subclass that adds no Glide options or components.
 */
package com.galridex.reader.utility;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {}
