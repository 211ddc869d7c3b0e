package unnamed;

/**
 * A country of the popular list's filter: its centre ("latitude,longitude") and radius (e.g.
 * "1000km"), both empty for all countries.
 */
public class Country {

	private int id;
	private String name;
	private String location;
	private String radius;

	public Country() {
	}

	public Country(int id, String name, String location, String radius) {
		this.id = id;
		this.name = name;
		this.location = location;
		this.radius = radius;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	@Override
	public String toString() {
		return name;
	}
}
