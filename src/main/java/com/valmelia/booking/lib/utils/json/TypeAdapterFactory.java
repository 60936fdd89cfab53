/*
 * Wraps Gson's reflective serialization of one configured class with hooks that subclasses can
 * override. Gson calls create for each type it needs. Only a type whose raw class equals
 * customizedClass exactly gets the wrapping adapter, so subclasses and supertypes fall through to
 * other factories. Writing turns the value into a JSON tree through the delegate, may edit that
 * tree, then writes it. Reading parses a tree, passes it to beforeRead, binds it through the
 * delegate and then calls afterRead.
 */
package com.valmelia.booking.lib.utils.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.EndpointDependent;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.io.IOException;
import java.lang.reflect.Field;

public abstract class TypeAdapterFactory<C> implements com.google.gson.TypeAdapterFactory {

    /**
     * Matched by exact class equality in create, never by assignability.
     */
    protected Class<? extends C> customizedClass;
    protected Gson gson;

    public TypeAdapterFactory(Class<? extends C> customizedClass) {
        this.customizedClass = customizedClass;
    }

    @SuppressWarnings("unchecked")
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Stored before the match test, so every lookup through this factory overwrites it,
        // including lookups that return null.
        this.gson = gson;
        return customizedClass.equals(type.getRawType()) ? (TypeAdapter<T>) createCustomizedTypeAdapter(gson, (TypeToken<C>) type)
                : null;
    }

    private TypeAdapter<C> createCustomizedTypeAdapter(Gson gson, TypeToken<C> type) {
        // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would
        // otherwise use, and calling it cannot recurse back into this wrapper.
        final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        return new TypeAdapter<C>() {
            @Override
            public void write(JsonWriter out, C value) throws IOException {
                JsonElement tree = delegate.toJsonTree(value);

                if(value != null){
                	// EndpointDependent values get a fixed source property before the subclass
                	// hook runs, so beforeWrite sees it and can replace it.
                	if(value instanceof EndpointDependent)
                		((JsonObject)tree).addProperty("source" , "ANDROID");
                	beforeWrite(value, tree);
                }
                elementAdapter.write(out, tree);
            }

            @Override
            public C read(JsonReader in) throws IOException {
                JsonElement tree = elementAdapter.read(in);
                beforeRead(tree);
                C deserialized = delegate.fromJsonTree(tree);
                // afterRead is skipped for a JSON null, so overrides never get a null tree;
                // beforeRead still runs on it.
                if (!tree.isJsonNull())
                    afterRead(deserialized, tree);
                return deserialized;
            }
        };
    }

    protected void beforeRead(JsonElement tree) {
    }

    protected void beforeWrite(C source, JsonElement toSerialize) {
    }

    protected void afterRead(C deserialized, JsonElement tree) {
    }

    /**
     * Returns the name from the CustomJsonRule annotation on a field declared directly in
     * customizedClass, not an inherited one; an unknown field name is logged and yields an empty
     * string.
     */
    String getJsonFieldName(String fieldName) {
        String name;
        try {
            Field itemField = customizedClass.getDeclaredField(fieldName);
            CustomJsonRule serializationRule = itemField.getAnnotation(CustomJsonRule.class);
            name = serializationRule.name();
        } catch (NoSuchFieldException e) {
            ApplicationLog.e(StringUtilities.tag(BookingAdapterFactory.class), "error", e);
            name = "";
        }
        return name;
    }

    boolean isNull(JsonElement jsonElement) {
        return jsonElement == null || jsonElement.isJsonNull();
    }
}
