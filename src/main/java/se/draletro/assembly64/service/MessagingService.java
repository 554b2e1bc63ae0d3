/*
 * Routes string-typed events to consumer objects by reflection. register scans a consumer's public
 * methods for a Message annotation type or a QUEUE_METHOD_SIGNATURE_PREFIX name, and files the
 * consumer under each resulting queue name in consumers. publish and sendSignal then put one
 * (consumer, event) pair per registered consumer onto the shared workQueue. Five Worker threads
 * take pairs off that queue and pick the consumer's methods whose queue name equals the event type
 * and whose parameter count fits the payload. They invoke each one through exec, directly or on
 * the JavaFX thread when the annotation asks for it.
 */
package se.draletro.assembly64.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.util.LinkBlockQueue;
import se.draletro.assembly64.model.event.GenericEvent;
import se.draletro.assembly64.model.event.Message;

public class MessagingService {

    /**
     * A public method named with this prefix subscribes by name alone: ____refresh listens on
     * queue refresh, because substring cuts the prefix off.
     */
    public static final String QUEUE_METHOD_SIGNATURE_PREFIX = "____";

    private static Logger LOGGER = LoggerFactory.getLogger(MessagingService.class);

    private static LinkBlockQueue<Pair<Object, GenericEvent>> workQueue;

    private static final int EXECUTORS = 5;

    private static ExecutorService messageExecutors;

    private static MessagingService instance;
    /**
     * Maps a queue name to the consumers registered on it; register keeps each consumer at most
     * once per queue, comparing by identity.
     */
    private Map<String, List<Object>> consumers = new HashMap<>();

    private MessagingService() {
        // The five workers start at once and each loops forever on workQueue, so these threads
        // stay busy for the life of the process.
        workQueue = new LinkBlockQueue<Pair<Object, GenericEvent>>(1000);
        messageExecutors = Executors.newFixedThreadPool(EXECUTORS);
        for (int i = 0; i < EXECUTORS; i++) {
            messageExecutors.execute(new Worker(consumers));
        }
    }

    public static MessagingService getInstance() {
        if (instance == null) {
            // It is not thread safe for now (but UI thread safeness is still important)
            instance = new MessagingService();
        }
        return instance;
    }

    /**
     * Lookup used at registration: a non-empty annotation type wins over the name prefix, and a
     * method with neither yields empty and adds no queue. Parameter counts are checked only at
     * dispatch, by the two-argument overload.
     */
    private static Optional<String> resolveQueueNameForMethod(Method method) {
        Message messageAnnotation = method.getAnnotation(Message.class);
        if (messageAnnotation != null && StringUtils.isNotEmpty(messageAnnotation.type())) {
            return Optional.of(messageAnnotation.type());
        } else if (method.getName().startsWith(QUEUE_METHOD_SIGNATURE_PREFIX)) {
            return Optional.of(method.getName().substring(QUEUE_METHOD_SIGNATURE_PREFIX.length()));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Lookup used at dispatch, returning (queue name, partOfActiveView, fxThread). The arity test
     * lets an event with a payload reach only one-parameter methods, while an event without one
     * passes methods of any arity: with hasPayload true, 0 or 2 parameters fail and 1 passes. For
     * a prefix-named method the two flags come from the annotation when there is one and are false
     * otherwise.
     */
    private static Optional<Triple<String, Boolean, Boolean>> resolveQueueNameForMethod(Method method, boolean hasPayload) {
        Message messageAnnotation = method.getAnnotation(Message.class);
        if (messageAnnotation != null || method.getName().startsWith(QUEUE_METHOD_SIGNATURE_PREFIX)) {
            if ((method.getParameterTypes().length == 1 || !hasPayload) && (method.getParameterTypes().length != 0 || !hasPayload)) {
                if (messageAnnotation != null && StringUtils.isNotEmpty(messageAnnotation.type())) {
                    return Optional.of(Triple.of(messageAnnotation.type(), messageAnnotation.partOfActiveView(), messageAnnotation.fxThread()));
                } else if (method.getName().startsWith(QUEUE_METHOD_SIGNATURE_PREFIX)) {
                    return Optional.of(Triple.of(method.getName().substring(QUEUE_METHOD_SIGNATURE_PREFIX.length()), messageAnnotation != null && messageAnnotation.partOfActiveView(), messageAnnotation != null && messageAnnotation.fxThread()));
                } else {
                    return Optional.empty();
                }
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    private static final class Worker implements Runnable {

        private Map<String, List<Object>> consumers;

        public Worker(Map<String, List<Object>> consumers) {
            this.consumers = consumers;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    final Pair<Object, GenericEvent> genericEvent = workQueue.poll(1, TimeUnit.HOURS);
                    // A null payload selects the no-argument call in exec and relaxes the arity
                    // check in resolveQueueNameForMethod.
                    final boolean hasPayload = genericEvent.getRight().getPayload() != null;
                    Arrays.stream(genericEvent.getLeft().getClass().getMethods()).filter(method -> {
                        final Optional<Triple<String, Boolean, Boolean>> optionalQueue = resolveQueueNameForMethod(method, hasPayload);
                        if (optionalQueue.isPresent()) {
                            final Triple<String, Boolean, Boolean> queueAndRequirePartOfView = optionalQueue.get();
                            // When a method requires partOfActiveView, it runs only if
                            // TentacleLayoutManager has an active tab and that tab reports the
                            // consumer as part of its layout; with no active tab the method is
                            // skipped.
                            final boolean partResult = !queueAndRequirePartOfView.getMiddle() || (queueAndRequirePartOfView.getMiddle() && Optional.ofNullable(TentacleLayoutManager.getInstance().getActiveTab()).map(tab -> tab.isPartOfActiveLayout(genericEvent.getLeft())).orElse(false));
                            if (!partResult) {
                                return false;
                            }
                            return optionalQueue.isPresent() && optionalQueue.get().getLeft().equals(genericEvent.getRight().getType());
                        } else {
                            return false;
                        }
                    }).forEach(m -> {
                        Optional<Triple<String, Boolean, Boolean>> metaInfo = resolveQueueNameForMethod(m, hasPayload);
                        // fxThread methods are queued with Platform.runLater so they can touch
                        // JavaFX nodes, and their errors are logged from the FX thread; other
                        // methods run on this worker thread before it takes the next item.
                        if (metaInfo.get().getRight()) {
                            Platform.runLater(() -> {
                                try {
                                    exec(hasPayload, m, genericEvent);
                                } catch (Exception e2) {
                                    LOGGER.error("Error on Type {} for method {}", genericEvent.getValue().getType(), m.getName(), e2);
                                }
                            });
                        } else {
                            try {
                                exec(hasPayload, m, genericEvent);
                            } catch (Exception e1) {
                                LOGGER.error("Error on Type {} for method {}", genericEvent.getValue().getType(), m.getName(), e1);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catching here keeps the worker looping after any failure in polling or
                    // method lookup, so the pool does not lose a thread.
                    LOGGER.error("Error during poll of queue {}", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * With a payload, the first parameter decides the argument: a GenericEvent parameter receives
     * the whole event, and any other type receives only the payload. Without a payload the method
     * is invoked with no arguments.
     */
    private static void exec(boolean hasPayload, Method m, Pair<Object, GenericEvent> genericEvent) throws Exception {
        if (hasPayload) {
            final Class parameterType = m.getParameterTypes()[0];
            if (parameterType == GenericEvent.class) {
                m.invoke(genericEvent.getLeft(), genericEvent.getRight());
            } else {
                m.invoke(genericEvent.getLeft(), genericEvent.getRight().getPayload());
            }
        } else {
            m.invoke(genericEvent.getLeft());
        }
    }

    public void clearConsumersForQueue(final String queue) {
        // Empties the list in place rather than removing the key, so later registrations on this
        // queue reuse the same list.
        Optional.ofNullable(consumers.get(queue)).ifPresent(consumers -> consumers.clear());
    }

    /**
     * Lists one queue name per matching public method, so a consumer with two methods on the same
     * queue yields that name twice; register's identity check then only logs the second one.
     */
    private List<String> resolveQueuesForConsumer(final Object consumer) {
        return Arrays.stream(consumer.getClass().getMethods()).filter(method -> resolveQueueNameForMethod(method).isPresent()).map(method -> resolveQueueNameForMethod(method).get()).collect(Collectors.toList());
    }

    public void register(Object consumer) {
        resolveQueuesForConsumer(consumer).forEach(queue -> {
            if (this.consumers.containsKey(queue)) {
                final List<Object> consumersForQueue = this.consumers.get(queue);
                final Optional matchingConsumer = consumersForQueue.stream().filter(c -> c == consumer).findFirst();
                matchingConsumer.ifPresentOrElse(c -> LOGGER.info("Consumer already registered for queue {}", queue), () -> consumersForQueue.add(consumer));
            } else {
                List<Object> newQueue = new ArrayList<>();
                newQueue.add(consumer);
                this.consumers.put(queue, newQueue);
                LOGGER.info("Added consumer {} to queue {}", consumer, queue);
            }
        });
    }

    public void deRegister(final Object consumer) {
        consumers.remove(consumer);
        consumers.values().stream().forEach(item -> item.remove(consumer));
    }

    public void publish(final String type, final Object payload) {
        publish(GenericEvent.of(type, payload));
    }

    /**
     * Only consumers registered at publish time receive the event, and an event type with no
     * registrations is dropped. Each consumer gets its own queue entry, so the workers may handle
     * them in parallel and in any order.
     */
    public void publish(final GenericEvent event) {
        Optional.ofNullable(consumers.get(event.getType())).ifPresent(consumerList -> {
            consumerList.forEach(consumer -> workQueue.offer(Pair.of(consumer, event)));
        });
    }

    public void sendSignal(final String signal) {
        // Same fan-out as publish, but each consumer gets an event built by GenericEvent.of from
        // the signal name alone.
        Optional.ofNullable(consumers.get(signal)).ifPresent(consumerList -> consumerList.forEach(consumer -> workQueue.offer(Pair.of(consumer, GenericEvent.of(signal)))));
    }
}
