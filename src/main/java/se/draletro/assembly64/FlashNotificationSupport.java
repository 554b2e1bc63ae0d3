/*
 * Static helpers that publish flash notifications on the "flash_notification" topic of
 * MessagingService. Each helper hands over a Producer of FlashNotificationInfo rather than a built
 * object, so the info is built only when the producer is called. The text helpers fix a type and a
 * duration and all route through the four-argument flashNotificationTextGeneric. The image helpers
 * use the ULTIMATE or STANBOT type, resolve images through ImageResolveService and fall back to
 * the shared badge image.
 */
package se.draletro.assembly64;

import javafx.scene.image.ImageView;

import org.glassfish.jersey.internal.util.Producer;

import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.FlashNotification;
import se.draletro.assembly64.model.FlashNotificationInfo;
import se.draletro.assembly64.model.FlashNotificationInfo.NOTIFICATIONTEXT_DURATION;
import se.draletro.assembly64.model.FlashNotificationInfo.NOTIFICATION_TYPE;
import se.draletro.assembly64.service.MessagingService;

public class FlashNotificationSupport {

	/**
	 * Shared badge image used whenever no specific image is named; it is loaded once in the static
	 * block below, and setSmooth requests better-quality scaling.
	 */
	private static ImageView DEFAULT = new ImageView();

	static {
		DEFAULT.setImage(ImageResolveService.getInstance().getImage("assembly64-badge-1.png"));
		DEFAULT.setSmooth(true);
	}

	/**
	 * The helpers from here to flashNotificationTextLong only pick a type and a duration; this one
	 * gives INFO with STANDARD duration.
	 */
	public static void flashNotificationMediumInfo(String texts) {
		flashNotificationTextGeneric(texts, NOTIFICATION_TYPE.INFO, NOTIFICATIONTEXT_DURATION.STANDARD);
	}

	/**
	 * Same type and duration as flashNotificationTextShortInfo: INFO with SHORT.
	 */
	public static void flashNotificationTextInfo(String texts) {
		flashNotificationTextGeneric(texts, NOTIFICATION_TYPE.INFO, NOTIFICATIONTEXT_DURATION.SHORT);
	}

	public static void flashNotificationTextOk(String texts) {
		flashNotificationTextGeneric(texts, NOTIFICATION_TYPE.OK, NOTIFICATIONTEXT_DURATION.SHORT);
	}

	public static void flashNotificationTextMediumOk(String texts) {
		flashNotificationTextGeneric(texts, NOTIFICATION_TYPE.OK, NOTIFICATIONTEXT_DURATION.STANDARD);
	}

	public static void flashNotificationTextError(String texts) {
		flashNotificationTextGeneric(texts, NOTIFICATION_TYPE.ERROR, NOTIFICATIONTEXT_DURATION.SHORT);
	}

	/**
	 * The only text helper that passes alreadyFormatted as true, so the text is marked as already
	 * formatted.
	 */
	public static void flashFormattedNotificationTextInfo(String texts) {
		flashNotificationTextGeneric(texts, NOTIFICATION_TYPE.INFO, NOTIFICATIONTEXT_DURATION.STANDARD, true);
	}

	public static void flashNotificationTextSuperShortInfo(String texts) {
		flashNotificationTextGeneric(texts, NOTIFICATION_TYPE.INFO, NOTIFICATIONTEXT_DURATION.SUPER_SHORT);
	}

	public static void flashNotificationTextShortInfo(String texts) {
		flashNotificationTextGeneric(texts, NOTIFICATION_TYPE.INFO, NOTIFICATIONTEXT_DURATION.SHORT);
	}

	public static void flashNotificationTextLong(String texts) {
		flashNotificationTextGeneric(texts, NOTIFICATION_TYPE.INFO, NOTIFICATIONTEXT_DURATION.LONG);
	}

	/**
	 * Builds one builder with the text marked as unformatted and the type ULTIMATE; a non-null
	 * image name is resolved as given, and null falls back to DEFAULT.
	 */
	public static void flashNotificationTextWithImage(String texts, NOTIFICATIONTEXT_DURATION duration,
			String image) {

		FlashNotificationInfo.Builder flashNotificationBuilder = FlashNotificationInfo.newBuilder()
				.alreadyFormatted(false)
				.text(texts);

		if (image != null) {
			flashNotificationBuilder.imageView(new ImageView(ImageResolveService.getInstance().getImage(image)));
		} else {
			flashNotificationBuilder.imageView(DEFAULT);
		}

		flashNotificationBuilder.duration(duration).notificationType(NOTIFICATION_TYPE.ULTIMATE).build();
		// The lambda calls build on the captured builder, so each call of the producer yields a
		// new info with the same settings.
		flashNotificationProducer(() -> flashNotificationBuilder.build());
	}

	public static void flashNotificationTextStanBot(String texts, String image) {

		FlashNotificationInfo.Builder flashNotificationBuilder = FlashNotificationInfo.newBuilder()
				.alreadyFormatted(false)
				.text(texts);

		if (image != null) {
			// Stan images are looked up under the "stan/" prefix, so "face.png" resolves as
			// "stan/face.png".
			flashNotificationBuilder.imageView(new ImageView(ImageResolveService.getInstance().getImage("stan/" + image)));
		} else {
			flashNotificationBuilder.imageView(DEFAULT);
		}

		flashNotificationBuilder.duration(NOTIFICATIONTEXT_DURATION.SUPERLONG).notificationType(NOTIFICATION_TYPE.STANBOT).build();
		flashNotificationProducer(() -> flashNotificationBuilder.build());
	}

	public static void flashNotificationTextGeneric(String text, NOTIFICATION_TYPE notificationType,
			NOTIFICATIONTEXT_DURATION duration) {
		flashNotificationTextGeneric(text, notificationType, duration, false);
	}

	/**
	 * Every helper ends here; the producer is wrapped in a FlashNotification and published.
	 */
	public static void flashNotificationProducer(Producer<FlashNotificationInfo> producer) {
		MessagingService.getInstance().publish("flash_notification", new FlashNotification(producer));
	}

	public static void flashNotificationTextGeneric(String text, NOTIFICATION_TYPE notificationType,
			NOTIFICATIONTEXT_DURATION duration, boolean alreadyFormatted) {
		// The lambda captures the arguments and builds nothing until the producer is invoked.
		Producer<FlashNotificationInfo> producer = () -> FlashNotificationInfo.newBuilder()
				.imageView(DEFAULT)
				.notificationType(notificationType)
				.duration(duration)
				.text(text)
				.alreadyFormatted(alreadyFormatted)
				.build();

		flashNotificationProducer(producer);
	}
}
