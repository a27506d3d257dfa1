/*
 * Stand-in for Halo's reactive extension client, part of the Halo host and not served by any
 * registry: the reactive calls the plugin makes, over the same in-memory store.
 */
package halo.standin;

import java.util.Comparator;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.Sort;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.JsonExtension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;

@RequiredArgsConstructor
public class InMemoryReactiveExtensionClient implements ReactiveExtensionClient {

    private final ExtensionClient client;

    @Override
    public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        return Flux.defer(() -> Flux.fromIterable(client.list(type, predicate, comparator)));
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator, int page, int size) {
        return Mono.fromSupplier(() -> client.list(type, predicate, comparator, page, size));
    }

    @Override
    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        return Mono.defer(() -> Mono.justOrEmpty(client.fetch(type, name)));
    }

    /**
     * Completes empty when the extension is missing, as the plugin's callers expect.
     */
    @Override
    public <E extends Extension> Mono<E> get(Class<E> type, String name) {
        // In this stub a missing extension gives an empty Mono, unlike Halo, whose get fails with
        // an ExtensionNotFoundException.
        return fetch(type, name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Extension> Mono<E> create(E extension) {
        return Mono.fromSupplier(() -> {
            client.create(extension);
            return client.fetch((Class<E>) extension.getClass(),
                extension.getMetadata().getName()).orElseThrow();
        });
    }

    @Override
    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options,
        PageRequest pageable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Unstructured> fetch(GroupVersionKind gvk, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<JsonExtension> getJsonExtension(GroupVersionKind gvk, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Mono<E> update(E extension) {
        // Throws as soon as it is called, before any subscription, where Halo's client returns a
        // Mono that stores the change.
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> Mono<E> delete(E extension) {
        // Throws as soon as it is called, where Halo's client returns a Mono that deletes or marks
        // the extension.
        throw new UnsupportedOperationException();
    }

    @Override
    public IndexedQueryEngine indexedQueryEngine() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void watch(Watcher watcher) {
        throw new UnsupportedOperationException();
    }
}
