/*
 * Wraps a Gson configured with the project's adapters. These are response deserializers for
 * WsResponse of UserDetails and Everything, a SpecialAddress serializer, TypeAdapterFactory
 * subclasses for model and request types, exclusion strategies driven by CustomJsonRule, and null
 * serialization. The shared builder is configured once; each constructor call then creates its own
 * Gson from it. toJson writes any object. fromJson with a Class wraps Gson parse errors in a
 * CommunicationException, while the TypeToken variant lets them propagate.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.BookingStop;
import com.valmelia.booking.lib.model.Contact;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.Everything;
import com.valmelia.booking.lib.model.PriceDetail;
import com.valmelia.booking.lib.model.Reference;
import com.valmelia.booking.lib.model.ReferenceType;
import com.valmelia.booking.lib.model.SpecialAddress;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.WsResponse;
import com.valmelia.booking.lib.network.http.request.IdListRequest;
import com.valmelia.booking.lib.network.http.request.RegistrationRequest;
import com.valmelia.booking.lib.network.http.request.WsRequest;

public class JsonSerializer {

    /**
     * Each serializer holds its own Gson, created from the shared builder in the constructor.
     */
    private Gson gson;

    /**
     * Static and built lazily, so all serializer instances share one configuration. It is built
     * under the class lock, so no serializer sees it half set up.
     */
    private static GsonBuilder gsonBuilder;

    public JsonSerializer() {
        // This must run before create(), since gsonBuilder stays null until the first
        // initialization.
        initializeGsonBuilder();

        gson = gsonBuilder.create();
    }

    private static synchronized void initializeGsonBuilder() {
        if (gsonBuilder == null) {
            gsonBuilder = new GsonBuilder();

            // The anonymous TypeToken subclass captures the full generic type, so this
            // deserializer is bound to WsResponse<UserDetails> exactly and not to other WsResponse
            // types.
            gsonBuilder.registerTypeAdapter(new TypeToken<WsResponse<UserDetails>>(){}.getType(), new ResponseDeserializer<UserDetails>(UserDetails.class));
            gsonBuilder.registerTypeAdapter(new TypeToken<WsResponse<Everything>>(){}.getType(), new ResponseDeserializer<Everything>(Everything.class));
            // SpecialAddress is written and read as its wrapped Address.
            gsonBuilder.registerTypeAdapter(new TypeToken<SpecialAddress>(){}.getType(), new SpecialAddressSerializer());
            
            gsonBuilder.registerTypeAdapterFactory(new BookingAdapterFactory(Booking.class));
            gsonBuilder.registerTypeAdapterFactory(new WsRequestAdapterFactory(WsRequest.class));
            gsonBuilder.registerTypeAdapterFactory(new StopAdapterFactory(BookingStop.class));
            gsonBuilder.registerTypeAdapterFactory(new AddressAdapterFactory(Address.class));
            gsonBuilder.registerTypeAdapterFactory(new CreditCardAdapterFactory(CreditCard.class));
            gsonBuilder.registerTypeAdapterFactory(new ReferenceTypeAdapterFactory(ReferenceType.class));
            gsonBuilder.registerTypeAdapterFactory(new EverythingAdapterFactory(Everything.class));
            gsonBuilder.registerTypeAdapterFactory(new PriceDetailAdapterFactory(PriceDetail.class));
            gsonBuilder.registerTypeAdapterFactory(new IdListAdapterFactory(IdListRequest.class));
            
            // Empty type adapter factories for the default serialization behavior.
            gsonBuilder.registerTypeAdapterFactory(new TypeAdapterFactory<Contact>(Contact.class) {});
            gsonBuilder.registerTypeAdapterFactory(new TypeAdapterFactory<Reference>(Reference.class) {});
            gsonBuilder.registerTypeAdapterFactory(new TypeAdapterFactory<RegistrationRequest>(RegistrationRequest.class) {});
            
            // Separate strategies for the two directions let CustomJsonRule control reading and
            // writing independently. For example, a field with write=true and read=false is sent
            // but ignored when parsing.
            gsonBuilder.addSerializationExclusionStrategy(new JsonSerializationExclusionStrategy());
            gsonBuilder.addDeserializationExclusionStrategy(new JsonDeserializationExclusionStrategy());

            // Properties with a null value are serialized too.
            gsonBuilder.serializeNulls();
        }
    }

    public String toJson(Object obj) {
        // Because serializeNulls is set, a null field is written as "name": null instead of being
        // left out.
        return gson.toJson(obj);
    }

    /**
     * Only JsonParseException and its subclasses are caught and tagged RESPONSE_PARSING_ERROR. Any
     * other exception from Gson or the adapters passes through unchanged.
     */
    public <T> T fromJson(Class<T> clazz, String json) throws CommunicationException {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonParseException jpe) {
            throw new CommunicationException.Builder().exception(jpe).addCode(CommunicationException.RESPONSE_PARSING_ERROR).build();
        }
    }

    /**
     * Needed for generic targets such as WsResponse<Everything>, which a Class cannot express.
     * Parse errors here are not wrapped in CommunicationException.
     */
    public <T> T fromJson(TypeToken<T> token, String json) {
        return gson.fromJson(json, token.getType());
    }

    /**
     * Controls which fields will NOT be serialized
     */
    private static class JsonSerializationExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
            // A field without CustomJsonRule is always written; an annotated field is written only
            // when write() is true.
            CustomJsonRule rule = fieldAttributes.getAnnotation(CustomJsonRule.class);
            return ((rule != null && !rule.write()) ? true : false);
        }

        @Override
        public boolean shouldSkipClass(Class<?> aClass) {
            return (aClass.getAnnotation(CustomJsonRule.class) != null);
        }
    }
    
    /**
     * Controls which fields will NOT be deserialized
     */
    private static class JsonDeserializationExclusionStrategy implements ExclusionStrategy {
        
        @Override
        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
            // A field without CustomJsonRule is always read; an annotated field is read only when
            // read() is true.
            CustomJsonRule rule = fieldAttributes.getAnnotation(CustomJsonRule.class);
            return ((rule != null && !rule.read()) ? true : false);
        }

        @Override
        public boolean shouldSkipClass(Class<?> aClass) {
            return (aClass.getAnnotation(CustomJsonRule.class) != null);
        }
            
    }

}
