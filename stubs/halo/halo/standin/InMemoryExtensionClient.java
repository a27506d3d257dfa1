/*
 * Stand-in for Halo's extension store, which is part of the Halo host and not served by any
 * registry: an in-memory store with only the blocking calls the plugin makes.
 */
package halo.standin;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.springframework.data.domain.Sort;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Keeps copies, so that a caller's change to an object it read is stored only when it updates it.
 */
public class InMemoryExtensionClient implements ExtensionClient {

    private final Map<String, Extension> store = new ConcurrentHashMap<>();

    private static String key(Class<?> type, String name) {
        return type.getName() + "/" + name;
    }

    @Override
    public <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        var items = store.values().stream()
            .filter(type::isInstance)
            .map(extension -> JsonUtils.deepCopy(type.cast(extension)))
            .filter(predicate == null ? extension -> true : predicate);
        return (comparator == null ? items : items.sorted(comparator)).toList();
    }

    @Override
    public <E extends Extension> ListResult<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator, int page, int size) {
        var all = list(type, predicate, comparator);
        return new ListResult<>(page, size, all.size(), ListResult.subList(all, page, size));
    }

    @Override
    public <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
        return Optional.ofNullable(store.get(key(type, name)))
            .map(extension -> JsonUtils.deepCopy(type.cast(extension)));
    }

    /**
     * Names the extension from metadata.generateName when it has no name, and stamps its
     * creation time and first version on the given object as well as on the stored copy.
     */
    @Override
    public <E extends Extension> void create(E extension) {
        var metadata = extension.getMetadata();
        if (!StringUtils.hasText(metadata.getName())) {
            metadata.setName(metadata.getGenerateName()
                + UUID.randomUUID().toString().substring(0, 8));
        }
        var key = key(extension.getClass(), metadata.getName());
        if (store.containsKey(key)) {
            throw new IllegalStateException("Extension " + key + " already exists");
        }
        metadata.setCreationTimestamp(Instant.now());
        metadata.setVersion(1L);
        store.put(key, JsonUtils.deepCopy(extension));
    }

    /**
     * An extension marked for deletion is dropped once its last finalizer is gone.
     */
    @Override
    public <E extends Extension> void update(E extension) {
        var metadata = extension.getMetadata();
        var key = key(extension.getClass(), metadata.getName());
        if (metadata.getDeletionTimestamp() != null
            && CollectionUtils.isEmpty(metadata.getFinalizers())) {
            store.remove(key);
            return;
        }
        metadata.setVersion(metadata.getVersion() == null ? 1L : metadata.getVersion() + 1);
        store.put(key, JsonUtils.deepCopy(extension));
    }

    /**
     * An extension with finalizers is only marked for deletion; their owners release it.
     */
    @Override
    public <E extends Extension> void delete(E extension) {
        var metadata = extension.getMetadata();
        if (CollectionUtils.isEmpty(metadata.getFinalizers())) {
            store.remove(key(extension.getClass(), metadata.getName()));
            return;
        }
        metadata.setDeletionTimestamp(Instant.now());
        store.put(key(extension.getClass(), metadata.getName()), JsonUtils.deepCopy(extension));
    }

    @Override
    public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <E extends Extension> ListResult<E> listBy(Class<E> type, ListOptions options,
        PageRequest page) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<Unstructured> fetch(GroupVersionKind gvk, String name) {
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
