package com.valvonex.bitmapview.client;

/** Page of a {@link PageSequence}, identified by its index. */
final class NumberedPage extends ImageSource {
	private Integer pageNumber;
	private Integer pageCount;

	private PageSequence owner;
	private int index; // zero based

	NumberedPage(PageSequence owner, int index) {
		this.owner = owner;
		this.index = index;
		// One-based: index 0 gives page number 1.
		this.pageNumber = new Integer(index + 1);
		// The count is taken once here; later changes to the owner's size are not seen.
		this.pageCount = new Integer(owner.size);
	}

	/**
	 * Formats the page.
	 * @return  The one-based page number as text.
	 */
	@Override
	public final String getLabel() {
		return pageNumber.toString();
	}

	/**
	 * Gives the page number.
	 * @return  The one-based page number as text.
	 */
	@Override
	public final String getNumberText() {
		return pageNumber.toString();
	}

	/**
	 * Gives full information about the page, built from the page number and
	 * the total number of pages.
	 * @return  The description text.
	 */
	@Override
	public final String getPageNameSuffix() {
		return formatPageInfo(getNumberText(), pageNumber, pageCount);
	}
}
