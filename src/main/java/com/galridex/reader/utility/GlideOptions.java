package com.galridex.reader.utility;

import android.graphics.Bitmap;

import com.bumptech.glide.load.g_2;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.n.j_2;
import com.bumptech.glide.s.a_2;
import com.bumptech.glide.s.h_2;

public final class GlideOptions extends h_2 implements Cloneable {

    @Override
    public GlideOptions j(int i) {
        return (GlideOptions) super.j(i);
    }

    @Override
    public GlideOptions O() {
        super.O();
        return (GlideOptions) this;
    }

    @Override
    public GlideOptions P() {
        return (GlideOptions) super.P();
    }

    @Override
    public GlideOptions Q() {
        return (GlideOptions) super.Q();
    }

    @Override
    public GlideOptions R() {
        return (GlideOptions) super.R();
    }

    @Override
    public GlideOptions V(int i, int i2) {
        return (GlideOptions) super.V(i, i2);
    }

    @Override
    public GlideOptions W(com.bumptech.glide.h_2 i) {
        return (GlideOptions) super.W(i);
    }

    @Override
    public <Y> GlideOptions b0(com.bumptech.glide.load.h_2<Y> i, Y y) {
        return (GlideOptions) super.b0(i, y);
    }

    @Override
    public GlideOptions c0(g_2 i) {
        return (GlideOptions) super.c0(i);
    }

    @Override
    public GlideOptions d0(float f) {
        return (GlideOptions) super.d0(f);
    }

    @Override
    public GlideOptions e0(boolean z) {
        return (GlideOptions) super.e0(z);
    }

    @Override
    public GlideOptions f0(m<Bitmap> transformation) {
        return (GlideOptions) super.f0(transformation);
    }

    @Override
    public GlideOptions k0(boolean z) {
        return (GlideOptions) super.k0(z);
    }

    @Override
    public GlideOptions a(a_2<?> o) {
        return (GlideOptions) super.a(o);
    }

    @Override
    public GlideOptions b() {
        return (GlideOptions) super.b();
    }

    @Override
    public GlideOptions c() {
        return (GlideOptions) super.c();
    }

    @Override
    public GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override
    public GlideOptions e(Class<?> aClass) {
        return (GlideOptions) super.e(aClass);
    }

    @Override
    public GlideOptions f(j_2 strategy) {
        return (GlideOptions) super.f(strategy);
    }

    @Override
    public GlideOptions g(com.bumptech.glide.load.p.d.m strategy) {
        return (GlideOptions) super.g(strategy);
    }

    @Override
    public GlideOptions i(int i) {
        return (GlideOptions) super.i(i);
    }

}
