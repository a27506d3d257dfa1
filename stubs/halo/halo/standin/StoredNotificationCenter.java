/*
 * Stand-in for Halo's notification center, part of the Halo host and not served by any registry:
 * subscriptions are kept as Subscription extensions in the store; nothing is sent.
 */
package halo.standin;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.notification.NotificationCenter;

@RequiredArgsConstructor
public class StoredNotificationCenter implements NotificationCenter {

    private final ExtensionClient client;

    /**
     * A subscriber already interested in the reason keeps its one subscription.
     */
    @Override
    public Mono<Subscription> subscribe(Subscription.Subscriber subscriber,
        Subscription.InterestReason reason) {
        return Mono.fromSupplier(() -> client.list(Subscription.class,
                subscription -> matches(subscription, subscriber, reason), null)
            .stream()
            .findFirst()
            .orElseGet(() -> {
                var subscription = new Subscription();
                subscription.setMetadata(new Metadata());
                subscription.getMetadata().setGenerateName("subscription-");
                subscription.setSpec(new Subscription.Spec());
                subscription.getSpec().setSubscriber(subscriber);
                subscription.getSpec().setReason(reason);
                subscription.getSpec()
                    .setUnsubscribeToken(Subscription.generateUnsubscribeToken());
                client.create(subscription);
                return subscription;
            }));
    }

    @Override
    public Mono<Void> unsubscribe(Subscription.Subscriber subscriber,
        Subscription.InterestReason reason) {
        return Mono.fromRunnable(() -> client.list(Subscription.class,
                subscription -> matches(subscription, subscriber, reason), null)
            .forEach(client::delete));
    }

    private static boolean matches(Subscription subscription, Subscription.Subscriber subscriber,
        Subscription.InterestReason reason) {
        return Objects.equals(subscription.getSpec().getSubscriber(), subscriber)
            && Objects.equals(subscription.getSpec().getReason(), reason);
    }

    @Override
    public Mono<Void> notify(Reason reason) {
        // Always fails in this stub, where Halo's center delivers the reason to its subscribers.
        return Mono.error(new UnsupportedOperationException());
    }

    @Override
    public Mono<Void> unsubscribe(Subscription.Subscriber subscriber) {
        // Always fails here, where Halo removes every subscription the subscriber holds.
        return Mono.error(new UnsupportedOperationException());
    }
}
