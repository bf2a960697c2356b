/*
 * Lets Glide's annotation processor generate the app-level Glide API.
 */
package br.com.welrenex.happypaw

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule()
