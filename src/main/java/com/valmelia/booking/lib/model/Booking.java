/*
 * Booking record that is stored by ORMLite in the bookings table, mapped to JSON by Gson names,
 * and passed between Android components as a Parcelable. The pickup time is held as a JSON date
 * string plus a type, and it is turned into a BookingDate only when first asked for. Stops live in
 * one collection in which the first entry may be the pickup and the rest are drops. When the
 * record is loaded from the database, that collection may be a lazy foreign collection, and it is
 * copied into an ArrayList before any list operation. writeToParcel and CREATOR must read and
 * write fields in exactly the same order.
 */
package com.valmelia.booking.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.store.database.BookingDao;
import com.valmelia.booking.lib.utils.ApplicationClock;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.json.CustomJsonRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "bookings", daoClass = BookingDao.class)
public class Booking extends AbstractStorableEntity implements Parcelable, EndpointDependent {

    @SerializedName("lastUpdateTimestamp")
    @DatabaseField(dataType = DataType.LONG, columnName = "lastUpdateTimestamp")
    private long lastUpdateTimestamp;

    @SerializedName("journeyTime")
    @DatabaseField(dataType = DataType.STRING, columnName = "journeyTime")
    private String journeyTime;

    @SerializedName("date")
    @DatabaseField(dataType = DataType.STRING, columnName = "date")
    private String date;

    @SerializedName("dateType")
    @DatabaseField(dataType = DataType.ENUM_STRING, columnName = "date_type")
    private BookingDate.Type dateType;

    @DatabaseField(dataType = DataType.ENUM_STRING, columnName = "status")
    @CustomJsonRule
    private BookingStatus status;

    @SerializedName("additionalInstructions")
    @DatabaseField(dataType = DataType.STRING, columnName = "additionalInstructions")
    private String additionalInstructions;

    /**
     * Stored as ENUM_INTEGER, which is the enum ordinal, so reordering PaymentType constants
     * changes the meaning of rows already saved; parcels carry the name instead.
     */
    @CustomJsonRule(name = "mop")
    @DatabaseField(dataType = DataType.ENUM_INTEGER, columnName = "mop")
    private PaymentType methodOfPayment;

    @SerializedName("additionalPassengers")
    @DatabaseField(dataType = DataType.INTEGER, columnName = "add_passengers")
    private int additionalPassengers;

    // ID field for newly created booking
    @SerializedName("idGeneratedByClient")
    @CustomJsonRule(write = true)
    private Long idGeneratedByClient;

    /**
     * Nullable; it is parceled with writeSerializable so that a null value survives the round
     * trip.
     */
    @SerializedName("gratuitiesPercentage")
    @DatabaseField(columnName = "gratuities_percent")
    private Integer gratuitiesPercent;

    @SerializedName("jobRating")
    @DatabaseField(columnName = "rating")
    private int jobRating;

    /**
     * Nullable in the database, but the parcel writes null as 0, so a parceled copy reads back
     * FALSE instead of null.
     */
    @SerializedName("needConfirmation")
    @DatabaseField(dataType = DataType.BOOLEAN_OBJ, columnName = "needConfirmation")
    private Boolean needConfirmation;

    /**
     * With eager = false, a loaded booking holds a lazy foreign collection here;
     * foreignCollectionOfStopsToList replaces it with an ArrayList on first list access.
     */
    @SerializedName("stops")
    @ForeignCollectionField(eager = false)
    private Collection<BookingStop> stops;

    /**
     * Not a database column; it holds the remote id of serviceRecord as text, kept in step by
     * setServiceRecord and the copy constructor.
     */
    @SerializedName("service")
    private String service;

    @SerializedName("serviceRecord")
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "service")
    private BookingService serviceRecord;

    @SerializedName("passengers")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Passenger> passengers;

    @SerializedName("pricingInfo")
    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = "pricing_info")
    private Price price;

    @SerializedName("mappoint")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private MapPoint mapPoint;

    @SerializedName("references")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Reference> references;

    @SerializedName("referenceTypes")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<ReferenceType> referenceTypes;

    /**
     * Cache of mergeReferences over references and referenceTypes, rebuilt on demand; either
     * setter resets it to null.
     */
    @CustomJsonRule
    private ArrayList<Reference> referencesWithTypes;

    @SerializedName("phone")
    @DatabaseField(columnName = "phone")
    private String phone;

    @SerializedName("email")
    @DatabaseField(columnName = "mail")
    private String email;

    @SerializedName("creditCard")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private CreditCard creditCard;

    /**
     * Not a database column, so it is lost on reload; resetPrice clears it together with the
     * price.
     */
    @SerializedName("paypalRecord")
    private PaypalCredentials paypalCredentials;

    @DatabaseField(columnName = "directed")
    @SerializedName("directed")
    private boolean directed;

    @DatabaseField(columnName = "unknown_destination")
    @SerializedName("destinationUnknown")
    private boolean unknownDestination;

    /**
     * True after setPrice and false after resetPrice; as a non-column transient field it reads
     * false after a database load, but parcels carry it.
     */
    @CustomJsonRule
    private transient boolean priced;
    
	//======Local fields===========
    @CustomJsonRule
	private transient BookingDate bookingDate; 
	
  
	//==========Construction========
	public Booking() {
		super();
		// Stops and passengers start as empty ArrayLists so that addPassenger, getFirstPassenger
		// and the stop helpers never see null.
		this.stops = new ArrayList<BookingStop>();
		this.passengers = new ArrayList<Passenger>();
		this.price = Price.ZERO;
	}
	
	public Booking(Booking source) {
		super(source);
		// Defaults are set before copying, so a source with null stops or passengers still yields
		// empty lists.
		this.stops = new ArrayList<BookingStop>();
		this.passengers = new ArrayList<Passenger>();
		this.price = Price.ZERO;
		
		this.lastUpdateTimestamp = source.lastUpdateTimestamp;
		this.journeyTime = source.journeyTime;
		this.date = source.date;
		this.dateType = source.dateType;
		this.status = source.status;
		this.additionalInstructions = source.additionalInstructions;
		this.methodOfPayment = source.methodOfPayment;
		this.additionalPassengers = source.additionalPassengers;
		this.idGeneratedByClient = source.idGeneratedByClient;
		this.gratuitiesPercent = source.gratuitiesPercent;
		this.jobRating = source.jobRating;
        this.needConfirmation = source.needConfirmation;
        this.directed = source.directed;
        this.unknownDestination = source.unknownDestination;
		
		// Stops, passengers, references, reference types, map point, card, date, service record
		// and PayPal credentials are copied element by element; referencesWithTypes is left null
		// and rebuilt on first request.
		if (source.stops != null) {
			this.stops = new ArrayList<BookingStop>(source.stops.size());
			for (BookingStop stop : source.stops) {
				this.stops.add(new BookingStop(stop));
			}
		}
		
        this.service = source.service;
		this.serviceRecord = source.serviceRecord == null ? null : new BookingService(source.serviceRecord);
		
		// service mirrors the remote id of serviceRecord; if the source has no service string, it
		// is rebuilt from the record when there is one.
		if (this.service == null && this.serviceRecord != null) {
		    this.service = String.valueOf(serviceRecord.getRemoteId());
		}
		
		if (source.passengers != null) {
			this.passengers = new ArrayList<Passenger>(source.passengers.size());
			for (Passenger passenger : source.passengers) {
			    this.passengers.add(new Passenger(passenger));
			}
		}
		
		// Price is shared by reference with the source rather than copied.
		this.price = source.price;
		this.mapPoint = source.mapPoint != null? new MapPoint(source.mapPoint) : null;
		
		if (source.references != null) {
		    this.references = new ArrayList<Reference>(source.references.size());
		    for (Reference reference : source.references) {
		        this.references.add(new Reference(reference));
		    }
		}
		
		if (source.referenceTypes != null) {
		    this.referenceTypes = new ArrayList<ReferenceType>(source.referenceTypes.size());
            for (ReferenceType type : source.referenceTypes) {
                this.referenceTypes.add(new ReferenceType(type));
            }
		}
		
		this.phone = source.phone;
		this.email = source.email;
		this.creditCard = source.creditCard == null? null : new CreditCard(source.creditCard);
		this.bookingDate = source.bookingDate == null? null : new BookingDate(source.bookingDate);
		this.priced = source.priced;
		this.paypalCredentials = source.paypalCredentials != null? new PaypalCredentials(source.paypalCredentials) : null;
	}

	//==========Public========
	
    public void setIdGeneratedByClient(Long idGeneratedByClient) {
        this.idGeneratedByClient = idGeneratedByClient;
    }
	
	/**
	 * Keeps date, dateType and the cached bookingDate in step; null clears all three, and
	 * otherwise the string comes from the shared format utilities.
	 */
	public void setBookingDate(BookingDate bookingDate) {
		if (bookingDate == null) {
			this.date = null;
			this.dateType = null;
			this.bookingDate = null;
		} else {
	        this.date = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().formatBookingDateForJson(bookingDate);
            this.dateType = bookingDate.getType();
			this.bookingDate = bookingDate;
		}
	}
	
	public void setMethodOfPayment(PaymentType methodOfPayment) {
        this.methodOfPayment = methodOfPayment;
	}
	
	public void removePassengers() {
	    this.passengers.clear();
	}
	
	/**
	 * Matches on passenger id: a match is replaced in place, and a new passenger is inserted at
	 * the front so it becomes getFirstPassenger. Example: [A(1), B(2)] plus C(3) gives [C, A, B];
	 * then B'(2) gives [C, A, B'].
	 */
	public void addPassenger(Passenger passenger) {
	    int position = -1;
	    for (int idx = 0; idx < this.passengers.size(); idx++) {
	        Passenger tmp = this.passengers.get(idx);
	        if (Utilities.safeEquals(tmp.getId(), passenger.getId())) {
	            position = idx;
	            break;
	        }
	    }
	    
	    if (position != -1) {
	        this.passengers.set(position, passenger);
	    } else {
	        this.passengers.add(0, passenger);
	    }
	}
	
	public BookingStatus getStatus() {
        return this.status;
    }
	
	 public String getAdditionalInstructions() {
        return this.additionalInstructions;
    }
	
	public MapPoint getMapPoint() {
        return this.mapPoint;
    }
	
	public PaymentType getMethodOfPayment() {
        return this.methodOfPayment;
    }
	
	/**
	 * Returns the live list, so edits by callers change this booking.
	 */
	public List<Passenger> getPassengers() {
	    return this.passengers;
	}
	
	public Passenger getFirstPassenger() {
	    return this.passengers.isEmpty()? null : this.passengers.get(0);
	}
	
	/**
	 * Returns the backing ArrayList itself, so edits by callers change this booking's stops.
	 */
	public List<BookingStop> getStops() {
	    return foreignCollectionOfStopsToList();
	}
	
	public void setStops(List<BookingStop> stops) {
	    this.stops = stops;
	}
	
	/**
	 * Counts listed passengers plus additional ones but never reports zero. Example: 0 + 0 gives
	 * 1, while 2 additional plus 1 listed gives 3.
	 */
	public int getNotZeroPassengerCount() {
	    int result = this.additionalPassengers + this.passengers.size();
	    if (result == 0) {
	        result = 1;
	    }
	    
	    return result;
	}
	
	public void setEmail(String email) {
        this.email = email;
    }
	
	public void setPhone(String phone) {
        this.phone = phone;
    }
	
	/**
	 * Sets the text id and the record together; null clears both.
	 */
	public void setServiceRecord(BookingService service) {
        this.service = service != null? String.valueOf(service.getRemoteId()) : null;
        this.serviceRecord = service;
    }
	
	public void setAdditionalPassengers(int additionalPassengers) {
        this.additionalPassengers = additionalPassengers;
    }
	
	public BookingService getServiceRecord() {
        return this.serviceRecord;
    }
	
	
	/**
	 * Builds the date lazily and caches it. The literal "ASAP" gives an ASAP date with no Date.
	 * Any other value is parsed, and its type is then forced to the stored dateType, overriding
	 * the PICKUP type the Date constructor picks.
	 */
	public BookingDate getBookingDate() {
		if (this.bookingDate == null) {
			if ("ASAP".equals(this.date)) {
				this.bookingDate = new BookingDate();
			} else {
	            final Date parsedDate = FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().parseDateFromJson(this.date);
                this.bookingDate = new BookingDate(parsedDate);
				this.bookingDate.setType(dateType);
			}
		}
		
		return this.bookingDate;
	}
	
	/**
	 * Only the first stop is checked; if it is not of type PICKUP, the booking is treated as
	 * having no pickup.
	 */
	public BookingStop getPickupStop() {
	    if (this.stops.size() > 0) {
	        BookingStop stop = foreignCollectionOfStopsToList().get(0);
	        if (stop.getType() == BookingStop.StopType.PICKUP) {
	            return stop;
	        }
	    }
	    
	    return null;
	}
	
	/**
	 * Replaces an existing pickup at index 0 and copies its remote id onto the new stop (mutating
	 * the argument); without a pickup it inserts at the front, shifting the drops.
	 */
	public void setPickup(BookingStop pickup) {
	    List<BookingStop> stops = foreignCollectionOfStopsToList();
	    BookingStop oldPickup = getPickupStop();
	    if (oldPickup != null) {
	        pickup.setRemoteId(oldPickup.getRemoteId());
	        stops.set(0, pickup);
	    } else {
	        stops.add(0, pickup);
	    }
	}
	
	/**
	 * Matches on remote id across all stops: a match is replaced in place, and otherwise the drop
	 * is appended as the new last drop.
	 */
	public void addDrop(BookingStop drop) {
	    List<BookingStop> stops = this.foreignCollectionOfStopsToList();
	    
        int position = -1;
        for (int idx = 0; idx < stops.size(); idx++) {
            BookingStop tmp = stops.get(idx);
            if (Utilities.safeEquals(tmp.getRemoteId(), drop.getRemoteId())) {
                position = idx;
                break;
            }
        }

        if (position != -1) {
            stops.set(position, drop);
        } else {
            stops.add(drop);
        }
	}
	
	public BookingStop getLastDrop() {
	    List<BookingStop> drops = getDrops();
	    return drops.isEmpty()? null : drops.get(drops.size() - 1);
	}
	
	/**
	 * Returns a subList view backed by the stops list, skipping index 0 only when it is a pickup.
	 * Example: [P, D1, D2] gives [D1, D2], while [D1] gives [D1]. Structural changes to the stops
	 * make the view invalid.
	 */
	public List<BookingStop> getDrops() {
        List<BookingStop> result;
	    if (this.stops.size() > 0) {
	        List<BookingStop> stops = foreignCollectionOfStopsToList();
	        final int start = stops.get(0).getType() == BookingStop.StopType.PICKUP? 1 : 0;
        result = stops.subList(start, this.stops.size());
	    } else {
	        result = Collections.<BookingStop>emptyList();
	    }

	    return result;
	}
	
	/**
	 * All drops except the last, which is the final destination. Example: [P, D1, D2, D3] gives
	 * via stops [D1, D2]; a single drop gives none.
	 */
	public List<BookingStop> getViaStops() {
	    List<BookingStop> drops = getDrops();
	    
	    return drops.size() > 1? drops.subList(0, drops.size() - 1) : Collections.<BookingStop>emptyList();
	}

	/**
	 * Marks the booking as priced for any value passed, including Price.ZERO.
	 */
	public void setPrice(Price price) {
	    this.priced = true;
		this.price = price;
	}
	
	public Price getPrice() {
		return this.price;
	}

	public boolean isPriced() {
	    return this.priced;
	}
	
	public void setCreditCard(CreditCard creditCard) {
	    this.creditCard = creditCard;
	}
	
	public void setStatus(BookingStatus status) {
	    this.status = status;
	}
	
	public void setAdditionalInstructions(String additionalInstructions) {
        this.additionalInstructions = additionalInstructions;
    }
	
	//==========Service methods=====
	private List<BookingStop> foreignCollectionOfStopsToList() {
	    if (!(this.stops instanceof ArrayList<?>)) {
	        this.stops = new ArrayList<BookingStop>(this.stops);
	    }
	    
	    return (List<BookingStop>) this.stops;
	}

    public boolean isDirectedJob() {
        return this.directed;
    }

    public boolean isUnknownDestinationJob() {
        return this.unknownDestination;
    }

    public void setMapPoint(MapPoint mapPoint) {
        this.mapPoint = mapPoint;
    }
    
    //==========Parcelable==========
    public static final Parcelable.Creator<Booking> CREATOR = new Parcelable.Creator<Booking>() {

        @Override
        public Booking createFromParcel(Parcel source) {
            // Starts from the no-argument constructor, so stops and passengers are empty
            // ArrayLists; readTypedList fills them, and the cast on stops relies on that.
            Booking result = new Booking();
            result.readFromParcel(source);
            // The client id travels as a decimal string so that null can be told apart from a
            // number.
            String idStr = source.readString();
            result.idGeneratedByClient = idStr == null? null : Long.parseLong(idStr);
            result.lastUpdateTimestamp = source.readLong();
            result.journeyTime = source.readString();
            result.date = source.readString();
            
            result.dateType = Utilities.lookupEnumByName(BookingDate.Type.class, source.readString());
            result.status = Utilities.lookupEnumByName(BookingStatus.class, source.readString());
            result.additionalInstructions = source.readString();
            result.methodOfPayment = Utilities.lookupEnumByName(PaymentType.class, source.readString());
            result.additionalPassengers = source.readInt();
            source.readTypedList((List<BookingStop>)result.stops, BookingStop.CREATOR);
            result.service = source.readString();
            result.serviceRecord = source.readParcelable(BookingService.class.getClassLoader());
            source.readTypedList(result.passengers, Passenger.CREATOR);
            
            result.price = source.readParcelable(Price.class.getClassLoader());
            result.email = source.readString();
            result.phone = source.readString();
            result.creditCard = source.readParcelable(CreditCard.class.getClassLoader());
            result.gratuitiesPercent = (Integer) source.readSerializable();
            result.jobRating = source.readInt();
            // A positive marker means a list follows and -1 means null, matching writeToParcel; a
            // null list stays null after reading.
            if (source.readInt() > 0) {
                result.references = new ArrayList<Reference>();
                source.readTypedList(result.references, Reference.CREATOR);
            }

            if (source.readInt() > 0) {
                result.referenceTypes = new ArrayList<ReferenceType>();
                source.readTypedList(result.referenceTypes, ReferenceType.CREATOR);
            }

            result.directed = (source.readInt() == 1);
            result.unknownDestination = (source.readInt() == 1);
            result.needConfirmation = (source.readInt() == 1);
            result.paypalCredentials = source.readParcelable(PaypalCredentials.class.getClassLoader());
            
            result.priced = (source.readInt() == 1);
            
            return result;
        }

        @Override
        public Booking[] newArray(int size) {
            return new Booking[size];
        }
        
    };

    /**
     * The write order here is the read order in CREATOR after super.readFromParcel, and any new
     * field must go in the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.idGeneratedByClient == null? null : String.valueOf(this.idGeneratedByClient));
        dest.writeLong(lastUpdateTimestamp);
        dest.writeString(journeyTime);
        dest.writeString(date);
        dest.writeString(dateType == null? null : dateType.name());
        dest.writeString(status == null? null : status.name());
        dest.writeString(additionalInstructions);
        dest.writeString(methodOfPayment == null? null : methodOfPayment.name());
        dest.writeInt(additionalPassengers);
        // Converting the stops first loads a lazy foreign collection, so writeTypedList receives a
        // list.
        dest.writeTypedList(foreignCollectionOfStopsToList());
        dest.writeString(service);
        dest.writeParcelable(serviceRecord, flags);
        dest.writeTypedList(passengers);
        dest.writeParcelable(price, flags);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeParcelable(creditCard, flags);
        dest.writeSerializable(gratuitiesPercent);
        dest.writeInt(jobRating);
        if (references == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeTypedList(references);
        }
        if (referenceTypes == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            dest.writeTypedList(referenceTypes);
        }
        dest.writeInt(directed? 1 : 0);
        dest.writeInt(unknownDestination? 1 : 0);
        dest.writeInt(needConfirmation != null && needConfirmation.booleanValue()? 1 : 0);
        dest.writeParcelable(paypalCredentials, flags);
        
        dest.writeInt(priced? 1 : 0);
    }

    /**
     * Clears the PayPal credentials along with the price and the priced flag.
     */
    public void resetPrice() {
        this.priced = false;
        this.price = Price.ZERO;
        this.paypalCredentials = null;
    }

    public CreditCard getCreditCard() {
        return this.creditCard;
    }

    /**
     * Milliseconds from the application clock to pickup; it is negative once the pickup is past.
     * An ASAP date has no Date, so getTimeInMillis gives 0 and this returns 0. Example: pickup
     * 10000 and clock 4000 gives 6000.
     */
    public long getTimeToPickup() {
        long pickupTime = getBookingDate().getTimeInMillis();
        return pickupTime > 0? pickupTime - ApplicationClock.getInstance().getTime() : 0;
    }

    /**
     * Stores a copy of the list and drops the merged cache so that the next getReferencesWithTypes
     * rebuilds it.
     */
    public void setReferences(List<Reference> references) {
        this.references = references == null? null : new ArrayList<Reference>(references);
        this.referencesWithTypes = null;
    }
    
    /**
     * Returns a new list over the same Reference objects, so adding or removing items does not
     * affect the booking.
     */
    public List<Reference> getReferences() {
        return this.references == null? null : new ArrayList<Reference>(this.references);
    }

    public void setReferenceTypes(List<ReferenceType> referenceTypes) {
        this.referenceTypes = referenceTypes == null? null : new ArrayList<ReferenceType>(referenceTypes);
        this.referencesWithTypes = null;
    }
    
    /**
     * Merges lazily and caches the result; the cached list itself is returned, not a copy.
     */
    public synchronized List<Reference> getReferencesWithTypes() {
        if (this.referencesWithTypes == null) {
            this.referencesWithTypes = BookingBusinessLogic.mergeReferences(this.references, this.referenceTypes);
        }
        
        return this.referencesWithTypes;
    }
    
    public void setGratuitiesPercent(Integer gratuitiesPercent) {
        this.gratuitiesPercent = gratuitiesPercent;
    }
    
    public Integer getGratuitiesPercent() {
        return this.gratuitiesPercent;
    }

    public int getJobRating() {
        return this.jobRating;
    }
    
    public void setJobRating(int jobRating) {
        this.jobRating = jobRating;
    }
    
    public Boolean getNeedConfirmation() {
        return this.needConfirmation;
    }

    public void setNeedConfirmation(Boolean needConfirmation) {
        this.needConfirmation = needConfirmation;
    }

    public void setPaypalCredentials(PaypalCredentials paypal) {
        this.paypalCredentials = paypal;
    }

    public PaypalCredentials getPaypalCredentials() {
        return this.paypalCredentials;
    }
    
}
