/*
 * Stand-in for Halo's notification reason emitter, part of the Halo host and not served by any
 * registry: each emitted reason is stored as a Reason extension; nothing is sent.
 */
package halo.standin;

import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.notification.NotificationReasonEmitter;
import run.halo.app.notification.ReasonAttributes;
import run.halo.app.notification.ReasonPayload;

@RequiredArgsConstructor
public class StoredReasonEmitter implements NotificationReasonEmitter {

    private final ExtensionClient client;

    @Override
    public Mono<Void> emit(String reasonType,
        Consumer<ReasonPayload.ReasonPayloadBuilder> reasonData) {
        return Mono.fromRunnable(() -> {
            var builder = ReasonPayload.builder();
            reasonData.accept(builder);
            var payload = builder.build();
            var attributes = new ReasonAttributes();
            attributes.putAll(payload.getAttributes());
            var reason = new Reason();
            reason.setMetadata(new Metadata());
            reason.getMetadata().setGenerateName("reason-");
            reason.setSpec(new Reason.Spec()
                .setReasonType(reasonType)
                .setSubject(payload.getSubject())
                .setAuthor(payload.getAuthor().name())
                .setAttributes(attributes));
            client.create(reason);
        });
    }
}
