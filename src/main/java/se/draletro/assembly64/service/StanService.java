/*
 * Shows rotating quote notifications from the bundled stan.json in an endless background loop,
 * started once by startStan and only when the component setting enables it. Freemium users first
 * get a single support notice after 15 seconds. Quotes follow 60 seconds after that point and
 * repeat every 5 minutes. After each quote the index of the next one is stored in the "stan_seq"
 * setting, so the rotation resumes where it stopped on the next start.
 */
package se.draletro.assembly64.service;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.Main;
import se.draletro.assembly64.model.StanQuote;
import se.draletro.assembly64.util.ExecutorUtil;

public class StanService {

    public static final String STAN_JSON = "stan.json";

    public static final String STAN_SEQ = "stan_seq";

    public static final int FIRST_DELAY = 60000;

    public static final int DELAY = 300000;

    public static final String STAN_PNG = "stan.png";

    public static final int FREE_MILLIS = 15000;

    private static Logger LOGGER = LoggerFactory.getLogger(StanService.class);

    public List<StanQuote> quotes;

    private static StanService instance;

    private List<StanQuote> stanQuotes;

    private SettingsService settingService = SettingsService.getInstance();

    /**
     * Only the first call creates the service, and later calls do nothing, so the loop is never
     * started twice.
     */
    public static void startStan() {
        if (instance == null)
            instance = new StanService();
    }

    private static final String NEWLINE = System.getProperty("line.separator");

    private StanService() {

        // When the setting is off, the constructor returns before loading quotes or starting the
        // loop. startStan will not retry because the instance is already set.
        if (!ComponentSettingService.getInstance().isStanActive()) {
            return;
        }

        try {
            // Only quotes marked active are kept, and the rotation index counts positions in this
            // filtered list.
            stanQuotes = JsonPersistService.getInstance()
                    .readList(StanQuote.class, Support.readResource(Main.class, STAN_JSON)).stream()
                    .filter(StanQuote::isActive).collect(Collectors.toList());

            LOGGER.info("Stan was started");

            AtomicInteger stanCtr = new AtomicInteger(settingService.getSettingInteger(STAN_SEQ, 0));

            ExecutorUtil.executeAsync(() -> {

                // Lets show a fun message to the freemium user

                if (UserService.getInstance().isFreemiumVisual()) {
                    ExecutorUtil.sleep(FREE_MILLIS);
                    ExecutorUtil.executeSilently(() -> {
                        FlashNotificationSupport.flashNotificationTextStanBot(
                                "Please support Assembly64 to keep it alive! Miscellaneous->About->Paypal", "ugly-man.png");
                    });
                }

                ExecutorUtil.sleep(FIRST_DELAY);
                // The loop has no exit condition and runs for as long as its executor thread
                // lives.
                while (true) {
                    ExecutorUtil.executeSilently(() -> {
                        // A quote without its own image falls back to stan.png.
                        StanQuote stanQuote = stanQuotes.get(stanCtr.get());

                        FlashNotificationSupport.flashNotificationTextStanBot(stanQuote.getQuote(),
                                stanQuote.getImage() != null ? stanQuote.getImage() : STAN_PNG);
                    });
                    // The counter wraps to 0 after the last quote: with 4 active quotes, index 3
                    // moves to 0.
                    stanCtr.set(stanCtr.incrementAndGet() % stanQuotes.size());
                    settingService.addSetting(STAN_SEQ, stanCtr.get());
                    ExecutorUtil.sleep(DELAY);
                }
            });

        } catch (Exception e) {
            LOGGER.warn("Unable to start stan", e);
        }
    }
}
