/*
 * Stand-in for Halo's scheme manager, part of the Halo host and not served by any registry: the
 * registered schemes kept in a list.
 */
package halo.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpecs;

public class ListSchemeManager implements SchemeManager {

    private final List<Scheme> schemes = new CopyOnWriteArrayList<>();

    @Override
    public void register(Scheme scheme) {
        if (!schemes.contains(scheme)) {
            schemes.add(scheme);
        }
    }

    @Override
    public void register(Scheme scheme, Consumer<IndexSpecs> specsConsumer) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregister(Scheme scheme) {
        schemes.remove(scheme);
    }

    @Override
    public List<Scheme> schemes() {
        return List.copyOf(schemes);
    }
}
