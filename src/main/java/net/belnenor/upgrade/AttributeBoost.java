/*
 * Holds the upgradeable attributes, each with a cost, an amount per purchase and a purchase limit.
 */
package net.belnenor.upgrade;

public enum AttributeBoost { HEALTH(5,4,5), DAMAGE(6,.1,5), SPEED(6,.05,4), FOLLOW_RANGE(3,8,3), KNOCKBACK_RESISTANCE(5,.2,3); public final double cost,amount; public final int maxPurchases; AttributeBoost(double c,double a,int m){cost=c;amount=a;maxPurchases=m;}}
