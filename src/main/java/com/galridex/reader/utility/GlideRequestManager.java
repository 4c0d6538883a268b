package com.galridex.reader.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.s.RequestOptions;

import java.io.File;

public class GlideRequestManager extends RequestManager {


    public GlideRequestManager(Glide glide, com.bumptech.glide.p.l lifecycle, com.bumptech.glide.p.q treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void r(RequestOptions requestOptions) {
        if (requestOptions instanceof GlideOptions) {
            super.r(requestOptions);
        } else {
            super.r(new GlideOptions().a(requestOptions));
        }
    }

    @Override
    public synchronized GlideRequestManager q(RequestOptions requestOptions) {
        super.q(requestOptions);
        return this;
    }

    @Override
    public <ResourceType> GlideRequest<ResourceType> a(Class<ResourceType> resourceClass) {
        return new GlideRequest<>(n, this, resourceClass, o);
    }

    @Override
    public GlideRequest<Bitmap> b() {
        return (GlideRequest<Bitmap>) super.b();
    }

    @Override
    public GlideRequest<Drawable> c() {
        return (GlideRequest<Drawable>) super.c();
    }

    @Override
    public GlideRequest<Drawable> i(Uri uri) {
        return (GlideRequest<Drawable>) super.i(uri);
    }

    @Override
    public GlideRequest<Drawable> j(File file) {
        return (GlideRequest<Drawable>) super.j(file);
    }

    @Override
    public GlideRequest<Drawable> k(Integer resourceId) {
        return (GlideRequest<Drawable>) super.k(resourceId);
    }

    @Override
    public GlideRequest<Drawable> l(String model) {
        return (GlideRequest<Drawable>) super.l(model);
    }


}
