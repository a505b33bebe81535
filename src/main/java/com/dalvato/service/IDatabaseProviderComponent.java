package com.dalvato.service;

import java.util.List;

/**
 * A component that brings database components to the core database provider.
 */
public interface IDatabaseProviderComponent {

    /**
     * @return the database components of this component, or null when it has none
     */
    List<IDatabaseComponent> getDatabaseComponents();
}
