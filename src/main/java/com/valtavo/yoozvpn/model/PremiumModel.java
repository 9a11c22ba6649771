package com.valtavo.yoozvpn.model;

/**
 * A premium subscription offer. HomeActivity only declares fields of this type.
 */
public class PremiumModel {
}
