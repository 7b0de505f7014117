/*
 * Turns a base image url into a sized request by appending one query parameter, chosen from the
 * image type and a size constant. Each parameter starts with an ampersand, so the url passed in
 * should already carry a query string.
 */
package com.elderex.tools;

public class ImageSize {

	public static final int IMAGE_SIZE_SMALL = 1;
	public static final int IMAGE_SIZE_MEDIUM = 2;
	public static final int IMAGE_SIZE_LARGE = 3;

	public static final String TYPE_IMAGE_PROFILE = "type_image_profile";
	public static final String TYPE_IMAGE_BANNER = "type_image_banner";
	public static final String TYPE_IMAGE_THUMBNAIL= "type_image_thumbnail";
	public static final int TYPE_IMAGE_CACHE= 1;
	public static final int TYPE_IMAGE_LOADER= 2;

	static int size_small_profile = 80;
	static int size_medium_profile = 120;
	static int size_large_profile = 200;
	
	static int size_large_banner = 600;
	
	static String preHeight = "&height=";
	static String preWidth = "&width=";
	static String prefixSize = "&size=";

	/**
	 * Examples: profile with IMAGE_SIZE_MEDIUM gives url + "&height=120", banner gives
	 * "&height=600" for any size, and thumbnail small gives "&size=small". Thumbnail medium, an
	 * unmatched size or an unknown type return an empty string, and a null type throws.
	 */
	public static String getImageUrl(String type, String url, int sizeNum){
		String imgUrl = "";

		// an empty url gives an empty result
		if("".equals(url))
			return "";
		
		if(type.equals(TYPE_IMAGE_PROFILE)){
			switch (sizeNum) {
			case IMAGE_SIZE_SMALL:
				imgUrl = url + preHeight + size_small_profile;
				break;
			case IMAGE_SIZE_MEDIUM:
				imgUrl = url + preHeight + size_medium_profile;
				break;
			case IMAGE_SIZE_LARGE:
				imgUrl = url + preHeight + size_large_profile;
				break;

			default:
				break;
			}
		}else if(type.equals(TYPE_IMAGE_BANNER)){
			imgUrl = url + preHeight + size_large_banner;// no matter what the size was, always use the same
		}else if(type.equals(TYPE_IMAGE_THUMBNAIL)){
			switch (sizeNum) {
			case IMAGE_SIZE_SMALL:
				imgUrl = url + prefixSize + "small";
				break;
			case IMAGE_SIZE_LARGE:
				imgUrl = url + prefixSize + "large";
				break;

			default:
				break;
			}
		}

		return imgUrl;
	}

}
