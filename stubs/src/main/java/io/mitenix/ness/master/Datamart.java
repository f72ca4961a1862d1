// Stand-in for the datahub's master datamart listener (not available).
package io.mitenix.ness.master;

import io.mitenix.ness.master.model.Entity;

public interface Datamart {

	interface EntityListener {
		void onCreate(Entity entity);

		void onUpdate(Entity entity);

		void onRemove(Entity entity);
	}
}
