package com.altero.pugpig.promoslots;

/**
 * Interface that can be used to apply styling changes to a promo slot. These
 * utilities are passed to `PromoSlotsManager`. If `apply` returns YES then this
 * promo slot will be treated as a custom promo slot and will not have its
 * image changed later. You can use {@link PromoSlot#setIdentifier(String)
 * setIdentifier} to keep track of which promo slots you've altered.
 */

public interface PromoBlock {
	/**
	 * Apply styling changes to a promo slot
	 * 
	 * @return YES if you've styled this slot, otherwise return NO for the image
	 *         to change later. **Only return YES if you've actually styled
	 *         this.**
	 */
	public boolean apply(PromoSlot promoSlot);
}
