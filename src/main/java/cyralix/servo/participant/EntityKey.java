package cyralix.servo.participant;

import e.c.c.a.c.h_2;
import e.c.c.a.d.m;

/**
 * Nested parent keys form a chain of ancestors, and only id can be read or written here without
 * going through e.
 */
public final class EntityKey extends e.c.c.a.c.b {
	@m
    private Boolean complete;
	@m
    private String appId;
	@m
    private String kind;
	/**
	 * id carries the same h_2 marking as the Long fields in UserProfile, for the same reason.
	 */
	@h_2
	@m
    private Long id;
	@m
    private String name;
	@m
    private String namespace;
	@m
    private EntityKey parent;
	
	@Override
	public EntityKey clone() {
		return (EntityKey) super.clone();
	}


	public Long getId() {
		return id;
	}

	@Override
	public EntityKey e(String fieldName, Object value) {
		return (EntityKey) super.e(fieldName, value);
	}

	public EntityKey setId(Long id) {
		this.id = id;
		return this;
	}
}
