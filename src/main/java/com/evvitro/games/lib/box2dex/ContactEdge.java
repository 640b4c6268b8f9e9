package com.evvitro.games.lib.box2dex;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.utils.Array;

/**
 * Cursor over the contacts of one body (Box2D's b2ContactEdge list, which gdx-box2d does not
 * expose). It is filled from World.getContactList(), filtered to the contacts that have the body
 * as fixture A or B; the Contact objects stay valid until the world's contact list is fetched again.
 */
public class ContactEdge {

    private final Array<Contact> contacts = new Array<Contact>(false, 8);
    private int index;

    public ContactEdge(Body body) {
        // The world list is read once, here; contacts made later are not seen.
        for (Contact contact : body.getWorld().getContactList()) {
            // Every contact in the list is taken, touching or not; callers check isTouching when
            // that matters.
            if (contact.getFixtureA().getBody() == body || contact.getFixtureB().getBody() == body) {
                contacts.add(contact);
            }
        }
    }

    /**
     * Walk: start at index 0; while hasValue, getContact, then next.
     */
    public boolean hasValue() {
        return index < contacts.size;
    }

    public Contact getContact() {
        return contacts.get(index);
    }

    public void next() {
        index++;
    }
}
