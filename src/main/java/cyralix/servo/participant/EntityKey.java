package cyralix.servo.participant;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Nested parent keys form a chain of ancestors, and only id can be read or written here without
 * going through set.
 */
public final class EntityKey extends com.google.api.client.json.GenericJson {
	@Key
    private Boolean complete;
	@Key
    private String appId;
	@Key
    private String kind;
	/**
	 * id carries the same @JsonString marking as the Long fields in UserProfile, for the same reason.
	 */
	@JsonString
	@Key
    private Long id;
	@Key
    private String name;
	@Key
    private String namespace;
	@Key
    private EntityKey parent;
	
	@Override
	public EntityKey clone() {
		return (EntityKey) super.clone();
	}


	public Long getId() {
		return id;
	}

	@Override
	public EntityKey set(String fieldName, Object value) {
		return (EntityKey) super.set(fieldName, value);
	}

	public EntityKey setId(Long id) {
		this.id = id;
		return this;
	}
}
