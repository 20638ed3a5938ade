/*
 * Process-wide static LRU cache of bitmaps keyed by string, with entry sizes measured in bytes. On
 * API 26 and above, putBitmap also records each key's insertion order and byte count in keyOrder
 * and byteCounts. getBitmap treats a recycled bitmap as absent, and contains is built on it.
 */
package jp.gartador.bacchus.common.imagecache;

import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.HashMap;

public class BitmapLruCache{
	private static ArrayList<String> keyOrder = new ArrayList<String>(0);
	private static HashMap<String, Integer> byteCounts = new HashMap<String, Integer>(0);
	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes; because sizeOf returns bytes, this is a byte budget.
	 */
	private static int maxBytes = 1024 * 1024 * 10;
	private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(BitmapLruCache.maxBytes){
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// For a recycled bitmap on API 26+, uses the count saved by putBitmap instead of
			// asking the bitmap.
			return measureBitmap(key, value);
		}

		@Override
		protected void entryRemoved(boolean evicted, String key,
									Bitmap oldValue, Bitmap newValue) {

			// Called on eviction, removal and replacement; the hook it calls does nothing.
			onBitmapEvicted(evicted, key, oldValue, newValue);
		}

		/**
		 * 	Returns the byte size of the bitmap.
		 * 	For a recycled bitmap on API 26+, the recorded size is used.
		 */
		private int measureBitmap(String key, Bitmap value){
			if(value.isRecycled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				return byteCounts.get(key);
			}

			return value.getByteCount();
		}

		protected void onBitmapEvicted(boolean evicted, String key,
									   Bitmap oldValue, Bitmap newValue){
			//do nothing
		}
	};
	public static Bitmap getBitmap(String key){
		// A recycled entry stays in the cache but is reported as missing.
		Bitmap fetchedCache = cache.get(key);

		if(fetchedCache == null){
			return null;
		}else if(fetchedCache.isRecycled()){
			return null;
		}else{
			return fetchedCache;
		}
	}

	public static void clearCache(){
		if(cache == null){
			return;
		}

		// evictAll runs when the cache holds entries or has evicted any before.
		int evictionCount = cache.evictionCount();
		if(evictionCount > 0 || cache.size() > 0){
			cache.evictAll();
		}
	}

	public static void putBitmap(String key, Bitmap bitmap){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			
			if(!contains(key) && bitmap != null){
				// A put happens only for a new, non-null bitmap; otherwise the oldest recorded key
				// is removed from the cache and from keyOrder.
				cache.put(key, bitmap);
				keyOrder.add(key);
				byteCounts.put(key, bitmap.getByteCount());

			}else{

				//	Remove the oldest added entry
				if(!keyOrder.isEmpty()){
					String k = keyOrder.get(0);
					cache.remove(k);
					keyOrder.remove(0);
				}

			}
		}else{
			// Size = row bytes × height. Example: 1000×1000 ARGB_8888 gives 4000 × 1000 =
			// 4,000,000 bytes, under the cap, so it is cached.
			int bitmapSize = bitmap != null ? bitmap.getRowBytes() * bitmap.getHeight() : 0;

			if(bitmapSize > BitmapLruCache.maxBytes){
				return;
			}

			if(!contains(key) && bitmap != null && bitmapSize>0){
				cache.put(key, bitmap);
			}
		}
	}

	public static boolean contains(String key){
		return getBitmap(key) != null;
	}
}
