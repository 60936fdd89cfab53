package com.valmelia.booking.lib.view.adapters;

import com.valmelia.booking.lib.R;

/**
 * A section of the address groups list. The fixed groups sort before the meeting place groups,
 * which are created with id 0 and told apart by their meeting place id.
 * <p>
 * The name is not part of equals and hashCode: groups are map keys, and the name of an airport or
 * station group is only set from the first address placed in it.
 */
public class ConcreteAddressGroup implements AddressGroupAdapter.Group {

	public static final ConcreteAddressGroup FAVOURITES = new ConcreteAddressGroup("Favorites", -4,
			R.attr.addressGroupFavouritesIcon);
	public static final ConcreteAddressGroup RECENT = new ConcreteAddressGroup("Recent", -3,
			R.attr.addressGroupRecentIcon);
	public static final ConcreteAddressGroup AIRPORTS = new ConcreteAddressGroup(null, -2,
			R.attr.addressGroupAirportsIcon);
	public static final ConcreteAddressGroup STATIONS = new ConcreteAddressGroup(null, -1,
			R.attr.addressGroupStationsIcon);

	private final int id;
	private final int iconAttrResId;
	private String name;
	private int meetingPlaceId;

	/**
	 * A group without an icon of its own.
	 */
	public ConcreteAddressGroup(String name, int id) {
		this(name, id, 0);
	}

	private ConcreteAddressGroup(String name, int id, int iconAttrResId) {
		this.name = name;
		this.id = id;
		this.iconAttrResId = iconAttrResId;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getIconAttrResId() {
		return iconAttrResId;
	}

	@Override
	public String getGroupName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMeetingPlaceId() {
		return meetingPlaceId;
	}

	public void setMeetingPlaceId(int meetingPlaceId) {
		this.meetingPlaceId = meetingPlaceId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ConcreteAddressGroup that = (ConcreteAddressGroup) o;
		return id == that.id && meetingPlaceId == that.meetingPlaceId;
	}

	@Override
	public int hashCode() {
		return 31 * id + meetingPlaceId;
	}
}
