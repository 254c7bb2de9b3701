/*
 * JSON answer of ticket listing calls; items stays null when the answer carries no items field.
 */
package cyralix.servo.deliverer;

import java.util.List;

/**
 * One page of tickets.
 */
public final class TicketList extends com.google.api.client.json.GenericJson {

    @com.google.api.client.util.Key
    private List<Ticket> items;

    public List<Ticket> getItems() {
        return items;
    }
}
