/**
 * Callback for a chosen index. No range is placed on index.
 */
interface SelectionListener {

	/**
	 * Get notified when something is selected.
	 * 
	 * @param index selected index
	 */
	void onSelect(int index);
}
