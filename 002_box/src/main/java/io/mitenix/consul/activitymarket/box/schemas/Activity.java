/*
 * Serializable description of one activity version: its id, version and URL, plus a manifest
 * holding name, description, container version range, dependencies, parameters and service
 * endpoints. Each type is filled by chained setters that store one value and return the same
 * object, so a whole tree is built in one expression. No getters exist, so the content leaves only
 * through serialization. A JSON form keyed by these field names matches the keys the API test
 * reads, such as endpointList and maxVersion.
 */
package io.mitenix.consul.activitymarket.box.schemas;

import java.io.Serializable;
import java.util.List;

public class Activity implements Serializable {

	private String id;
	private String version;
	private String url;
	private Manifest manifest;


	public Activity id(String id) {
		this.id = id;
		return this;
	}

	public Activity version(String version) {
		this.version = version;
		return this;
	}

	public Activity url(String url) {
		this.url = url;
		return this;
	}

	public Activity manifest(Manifest manifest) {
		this.manifest = manifest;
		return this;
	}

	/**
	 * Content read from an activity's descriptor; its parameters are the activity's own and do not
	 * include the parameters of its endpoints.
	 */
	public static class Manifest implements Serializable {
		private String name;
		private String description;
		private Container container;
		private boolean needInstallToConfig;
		/**
		 * Names of activities this one depends on; the setter stores the given list itself, not a
		 * copy.
		 */
		private List<String> dependantActivities;
		private List<Parameter> parameters;
		private Service service;

		public Manifest name(String name) {
			this.name = name;
			return this;
		}

		public Manifest description(String description) {
			this.description = description;
			return this;
		}

		public Manifest container(Container container) {
			this.container = container;
			return this;
		}

		public Manifest needInstallToConfig(boolean needInstallToConfig) {
			this.needInstallToConfig = needInstallToConfig;
			return this;
		}

		public Manifest dependantActivities(List<String> dependantActivities) {
			this.dependantActivities = dependantActivities;
			return this;
		}

		public Manifest parameters(List<Parameter> parameters) {
			this.parameters = parameters;
			return this;
		}

		public Manifest service(Service service) {
			this.service = service;
			return this;
		}

		/**
		 * Range of container versions the activity accepts. Both bounds are kept as plain strings,
		 * and nothing here orders them or checks min against max.
		 */
		public static class Container implements Serializable {
			private String minVersion;
			private String maxVersion;

			public Container minVersion(String minVersion) {
				this.minVersion = minVersion;
				return this;
			}

			public Container maxVersion(String maxVersion) {
				this.maxVersion = maxVersion;
				return this;
			}
		}

		/**
		 * Endpoints the activity offers; the field name endpointList is also its key when
		 * serialized.
		 */
		public static class Service implements Serializable {
			private List<Endpoint> endpointList;

			public Service endpointList(List<Endpoint> endpointList) {
				this.endpointList = endpointList;
				return this;
			}

			/**
			 * One endpoint, with display data (label, icon), its own parameter list and a
			 * description of its response.
			 */
			public static class Endpoint implements Serializable {
				private String name;
				private String label;
				private String icon;
				private String description;
				private List<Parameter> parameters;
				private Response response;

				public Endpoint name(String name) {
					this.name = name;
					return this;
				}

				public Endpoint label(String label) {
					this.label = label;
					return this;
				}

				public Endpoint icon(String icon) {
					this.icon = icon;
					return this;
				}

				public Endpoint description(String description) {
					this.description = description;
					return this;
				}

				public Endpoint parameters(List<Parameter> parameters) {
					this.parameters = parameters;
					return this;
				}

				public Endpoint response(Response response) {
					this.response = response;
					return this;
				}

				/**
				 * Type and description of an endpoint's answer, for example type json with
				 * description state.
				 */
				public static class Response implements Serializable {
					private String type;
					private String description;

					public Response type(String type) {
						this.type = type;
						return this;
					}

					public Response description(String description) {
						this.description = description;
						return this;
					}
				}
			}
		}
	}
}
