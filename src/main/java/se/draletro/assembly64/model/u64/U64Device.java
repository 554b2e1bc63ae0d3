/*
 * An Ultimate device known by its IP address and optional name, and serialized with Jackson
 * through its Builder. The runtime state is not in JSON: online flag, resolved device info, the
 * command client and two tree icons. Construction gives the device an unresolved info placeholder
 * and offline icons. Later code sets the online flag and the real device info, then calls
 * updateUltimateImage to swap both icons on the JavaFX thread.
 */
package se.draletro.assembly64.model.u64;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

import javafx.application.Platform;
import javafx.scene.image.ImageView;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.service.u64.UltimateOperations;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = U64Device.Builder.class)
public class U64Device implements Serializable {
	private final String ipAddress;
	private final String name;
	private final Boolean manuallyAdded;
	private boolean online;
	@JsonIgnore
	private U64DeviceInfo u64DeviceInfo;

	@JsonIgnore
	private ImageView u64PrimaryTreeImage;
	@JsonIgnore
	private ImageView u64SecondaryTreeImage;

	@JsonIgnore
	private UltimateOperations u64Commands;
	@JsonIgnore
	private ImageResolveService imageResolveService = ImageResolveService.getInstance();

	private U64Device(Builder builder) {
		this.ipAddress = builder.ipAddress;
		this.name = builder.name;
		this.manuallyAdded = builder.manuallyAdded;
		// Each instance opens its own command client, bound to the address given at build time.
		this.u64Commands = new UltimateOperations(this.ipAddress);
		this.u64DeviceInfo = U64DeviceInfo.ofUnresolved(this.ipAddress);
		// Two separate ImageViews are needed because a JavaFX node can sit in only one parent at a
		// time, and the device appears in two trees.
		this.u64PrimaryTreeImage = ImageResolveService.getInstance().getThemedImageView("tree-ultimate-unknown-offline" +
				".png");
		this.u64SecondaryTreeImage = ImageResolveService.getInstance().getThemedImageView("tree-ultimate-unknown" +
				"-offline.png");

	}

	// Creational methods
	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Copies only the address, name and manual flag. The copy starts with a new command client,
	 * placeholder info, offline icons and online set to false.
	 */
	public static Builder newBuilder(U64Device copy) {
		Builder builder = new Builder();
		builder.ipAddress = copy.getIpAddress();
		builder.name = copy.getName();
		builder.manuallyAdded = copy.manuallyAdded;
		return builder;
	}

	@JsonIgnore
	public UltimateOperations getU64Operations() {
		return u64Commands;
	}

	public String getName() {
		return name;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	@JsonIgnore
	public ImageView getU64TreeImage(Support.TREES treeId) {
		// LEFT gets the primary view and any other tree gets the secondary one.
		return treeId.equals(Support.TREES.LEFT) ? u64PrimaryTreeImage : u64SecondaryTreeImage;
	}

	@JsonIgnore
	public void updateUltimateImage() {
		updateUltimateImage(false);
	}

	public boolean isStreamingDevice() {
		// Stays false while the unresolved placeholder is set, because its product "Ultimate" does
		// not contain "Ultimate 64".
		return u64DeviceInfo != null && u64DeviceInfo.isUltimate64();
	}

	@JsonIgnore
	public void updateUltimateImage(boolean mountOnly) {
		// The icons are replaced later on the FX thread, so online and u64DeviceInfo are read when
		// the task runs, not when the call is made.
		Platform.runLater(() -> {
			// mountOnly takes priority over the online flag. With the GUI name "u64-elite", an
			// online device gets "tree-u64-elite-online.png", and mountOnly gives
			// "tree-u64-elite-mounted.png".
			String template = "tree-_PRODUCT_-_STATUS_.png";
			template = template.replace("_PRODUCT_", u64DeviceInfo.getGuiName());
			if (mountOnly) {
				template = template.replace("_STATUS_", "mounted");
			} else {
				template = online ? template.replace("_STATUS_", "online") :
						template.replace("_STATUS_", "offline");
			}
			u64PrimaryTreeImage.setImage(ImageResolveService.getInstance().getThemedImage(template));
			u64SecondaryTreeImage.setImage(ImageResolveService.getInstance().getThemedImage(template));
		});
	}

	@JsonIgnore
	public String getNameOrIp() {
		return name != null ? name : ipAddress;
	}

	@JsonIgnore
	public boolean getOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	@JsonIgnore
	public U64DeviceInfo getU64DeviceInfo() {
		return u64DeviceInfo;
	}

	public void setU64DeviceInfo(U64DeviceInfo u64DeviceInfo) {
		this.u64DeviceInfo = u64DeviceInfo;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public static final class Builder {
		private String ipAddress;
		private String name;
		private Boolean manuallyAdded = false;

		private Builder() {
		}

		@JsonProperty
		public Builder ipAddress(String val) {
			ipAddress = val;
			return this;
		}

		@JsonProperty
		public Builder manuallyAdded(Boolean val) {
			manuallyAdded = val;
			return this;
		}

		@JsonProperty
		public Builder name(String val) {
			name = val;
			return this;
		}

		public U64Device build() {
			return new U64Device(this);
		}
	}
}
