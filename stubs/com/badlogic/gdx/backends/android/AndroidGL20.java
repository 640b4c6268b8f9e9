// Stand-in for com.badlogic.gdx.backends.android.AndroidGL20 (libGDX Android backend, served only as an AAR).
package com.badlogic.gdx.backends.android;

/**
 * libGDX's GL20 over android.opengl.GLES20. The code only declares a field of this type
 * (STApplication.mGlEs20) and calls none of its GL methods, so none is written here; the engine
 * calls GLES20 directly.
 */
public class AndroidGL20 {
}
