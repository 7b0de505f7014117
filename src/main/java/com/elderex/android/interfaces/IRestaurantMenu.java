/*
 * Declares a page-update request and two string getters, for ID and currency.
 */
package com.elderex.android.interfaces;

public interface IRestaurantMenu
{
    void requestPageUpdate();
    String getRestaurantID();
    String getCurrency();
}
