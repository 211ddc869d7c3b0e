package unnamed;

/**
 * A choice of a filter spinner: the label shown and the value sent.
 */
public class SortOption {

	private String label;
	private String value;

	public SortOption(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}
}
