package com.altero.pugpig.promoslots;

/**
 * The kinds of promo slot. A PromoSlot shows an image.
 */
public enum PromoSlotTypes {
	/**
	 * The only kind, so every promo slot is an image.
	 */
	Image
}
