/*
 * Under Robolectric, for SDK 34 and up, this replaces AssetManager's native listing so each listed
 * name is cut to its first path segment. Repeats are dropped and the order in which names were
 * first seen is kept, so a folder shows up once however many files it holds.
 */
package valvaVik.PakAtmosphere;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * The host's correction: Robolectric 4.18.1 lists the files of nested asset folders by their
 * whole path ("Atmos/hum.ogg"), where Android names the folder ("Atmos") once.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetFolders extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
		// A null listing from the base shadow passes through unchanged.
		if (names == null) {
			return null;
		}
		// The set keeps first-seen order while dropping repeats, so "Atmos/hum.ogg" and
		// "Atmos/wind.ogg" become one "Atmos".
		LinkedHashSet<String> firstSegments = new LinkedHashSet<String>();
		for (String name : names) {
			// A name without "/" stays whole, since split then returns the name itself.
			firstSegments.add(name.split("/")[0]);
		}
		return firstSegments.toArray(new String[0]);
	}
}
