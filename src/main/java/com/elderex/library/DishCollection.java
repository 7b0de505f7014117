/*
 * A dish list that can be filtered by menu section, with five fixed section names.
 */
package com.elderex.library;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DishCollection extends ArrayList<Dish> {

	private static final long serialVersionUID = 1L;

	public String[] getSections() {
		String[] s = new String[]{"STARTER", "MAIN", "SIDE", "DESSERT", "DRINK"};
		return s;
	}

	public Dish[] getDishSection(String section) {
		List<Dish> list = new ArrayList<Dish>();
		String sect;
		for (Dish d : this) {
			sect = d.Section.toUpperCase(Locale.US);
			// Only the dish's section is uppercased here, so the argument must already be
			// uppercase: "main" matches nothing, while "MAIN" matches a dish in "Main".
			if (sect.equals(section)) {
				list.add(d);
			}
		}
		Dish[] dishes = new Dish[list.size()];
		list.toArray(dishes);
		return dishes;
	}

	public List<Dish> getDishSectionList(String section) {
		List<Dish> list = new ArrayList<Dish>();
		String sect;
		for (Dish d : this) {
			sect = d.Section.toUpperCase(Locale.US);
			// Both sides are uppercased here, so "main" also works.
			if (sect.equals(section.toUpperCase(Locale.US))) {
				list.add(d);
			}
		}
		return list;
	}
}
