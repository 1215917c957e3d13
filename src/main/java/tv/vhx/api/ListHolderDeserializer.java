// List JSON: {"total": N, "_embedded": {"<any key>": [ ... ]}}; elements = the first array under "_embedded".
package tv.vhx.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXVideo;

/**
 * Builds a ListHolder from a list reply. The element class comes from the requested type
 * (ListHolder<VHXItem>, ListHolder<VHXVideo>, ...). For a mixed list (ListHolder<VHXListItem>, or a
 * type with no concrete element class) an element with a "type" member is a VHXCollection, any
 * other element a VHXVideo. A reply without "total" counts its elements.
 */
public class ListHolderDeserializer implements JsonDeserializer<ListHolder> {

    private static final String TOTAL = "total";
    private static final String EMBEDDED = "_embedded";
    private static final String COLLECTION_MARKER = "type";

    @Override
    public ListHolder deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ListHolder<Object> holder = new ListHolder<>();
        if (json == null || !json.isJsonObject()) {
            return holder;
        }
        JsonObject root = json.getAsJsonObject();

        Class<?> elementClass = getElementClass(typeOfT);
        JsonArray array = findElements(root);
        List<Object> elements = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                Class<?> target = elementClass;
                if (target == null) {
                    target = element.getAsJsonObject().has(COLLECTION_MARKER) ? VHXCollection.class : VHXVideo.class;
                }
                elements.add(context.deserialize(element, target));
            }
        }
        holder.elements = elements;

        JsonElement total = root.get(TOTAL);
        holder.total = total != null && !total.isJsonNull() ? total.getAsInt() : elements.size();
        return holder;
    }

    /**
     * The concrete element class of ListHolder<X>, or null when the list is mixed (X abstract,
     * an interface, or not known).
     */
    private static Class<?> getElementClass(Type typeOfT) {
        if (typeOfT instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) typeOfT).getActualTypeArguments();
            if (args.length == 1 && args[0] instanceof Class) {
                Class<?> cls = (Class<?>) args[0];
                if (!cls.isInterface() && !java.lang.reflect.Modifier.isAbstract(cls.getModifiers())) {
                    return cls;
                }
            }
        }
        return null;
    }

    private static JsonArray findElements(JsonObject root) {
        JsonElement embedded = root.get(EMBEDDED);
        if (embedded == null || !embedded.isJsonObject()) {
            return null;
        }
        for (Map.Entry<String, JsonElement> entry : embedded.getAsJsonObject().entrySet()) {
            if (entry.getValue() != null && entry.getValue().isJsonArray()) {
                return entry.getValue().getAsJsonArray();
            }
        }
        return null;
    }
}
