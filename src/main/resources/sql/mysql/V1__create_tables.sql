CREATE TABLE tpl_configuration (
    property_key         VARCHAR(255) NOT NULL,
    property_value       VARCHAR(1024),
    PRIMARY KEY (property_key)
);

CREATE TABLE tpl_topology (
    id                   VARCHAR(64) NOT NULL,
    service_id           VARCHAR(255) NOT NULL,
    node_id              VARCHAR(255) NOT NULL,
    router_id            VARCHAR(255) NOT NULL,
    created              BIGINT NOT NULL,
    ip                   VARCHAR(64) NOT NULL,
    port                 INTEGER NOT NULL,
    secure               TINYINT NOT NULL,
    paths                TEXT NOT NULL,
    state                VARCHAR(64) NOT NULL,
    last_updated         BIGINT NOT NULL,
    version              VARCHAR(255),
    revision             VARCHAR(255),
    availability_zone_id VARCHAR(255),
    capabilities         TEXT,
    PRIMARY KEY (id)
);

CREATE INDEX tpl_topology_router_id_idx ON tpl_topology (router_id);
CREATE INDEX tpl_topology_service_node_idx ON tpl_topology (service_id, node_id);
CREATE INDEX tpl_topology_last_updated_idx ON tpl_topology (last_updated);
