package tv.vhx.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list reply: its elements and the total number of elements on the server.
 * Filled by ListHolderDeserializer.
 */
public class ListHolder<T> {

    public List<T> elements = new ArrayList<>();

    public int total;

    public ListHolder() {
    }
}
