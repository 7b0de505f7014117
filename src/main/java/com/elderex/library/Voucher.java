/*
 * Plain holder for a voucher's name, costs, worth and optional exclusive dish ids, filled in
 * through the static Instantiate factory.
 */
package com.elderex.library;

public class Voucher {
	public String Name;
	public double Cost;
	public double AcorniCost;
	public double Worth;
	
	public static Voucher Instantiate(String name, double cost, double acorniCost, double worth, int[] exclusives){
		Voucher v = new Voucher();
		v.Name = name;
		v.Cost = cost;
		v.AcorniCost = acorniCost;
		v.Worth = worth;
		// A null array leaves ExclusiveDishIds null; otherwise the caller's array is kept, not
		// copied.
		if(exclusives != null){
			v.ExclusiveDishIds = exclusives;
		}
		return v;
	}
	
	public int[] ExclusiveDishIds;
}
