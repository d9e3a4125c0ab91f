/*
 * The event types and columns of a calling module, registered as its catalog.
 */
package com.dravanix.audit.domain.infrastructure;

import com.dravanix.audit.domain.model.AuditColumn;
import com.dravanix.audit.domain.model.AuditEventType;
import com.dravanix.audit.domain.model.AuditEventTypeCatalog;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Supplies the module's event types and detail columns, which the other tests record and store by
 * name.
 */
@Component
class TestEventCatalog implements AuditEventTypeCatalog {

    /**
     * The domain TEST becomes the TYPE_DOMAIN column, as in TEST.THING_DONE.
     */
    enum TestEvent implements AuditEventType {
        THING_DONE, THING_UNDONE;

        @Override
        public String domain() {
            return "TEST";
        }
    }

    /**
     * Columns serve as detail keys, such as REASON in the stored JSON.
     */
    enum TestColumn implements AuditColumn {
        REASON, FILES, FILE_NAME
    }

    /**
     * Registers every constant of TestEvent, in declaration order.
     */
    @Override
    public List<TestEvent> types() {
        return List.of(TestEvent.values());
    }
}
