/*
 * Plain holder for one entry of the fresh apps list, filled from JSON by FreshAppsAdapter.
 */
package com.calrozo.freshApps;

import java.util.HashMap;

public class FreshApp {
	public int id;
	public String imageNameLocal;
	public String imageUrl;
	public String link;
	public String name;
	public int orderBy;
	public HashMap<String, String> descriptionMap = new HashMap<>();
	public String price;
	public String androidAppId;
}
