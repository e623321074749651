/*
 * Stand-in for the GL device, which can't run here: a GL10 on which every call does nothing and returns
 * zero, false or null.
 */
package net.rbgrn.android.glwallpaperservice;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

final class StandInGL {
	private StandInGL() {
	}

	static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					if (type == boolean.class) return false;
					return type == int.class ? 0 : null;
				});
	}
}
