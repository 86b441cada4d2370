CREATE TABLE tpl_configuration (
    property_key         NVARCHAR(255) NOT NULL,
    property_value       NVARCHAR(1024),
    CONSTRAINT tpl_configuration_pk PRIMARY KEY (property_key)
);

CREATE TABLE tpl_topology (
    id                   NVARCHAR(64) NOT NULL,
    service_id           NVARCHAR(255) NOT NULL,
    node_id              NVARCHAR(255) NOT NULL,
    router_id            NVARCHAR(255) NOT NULL,
    created              BIGINT NOT NULL,
    ip                   NVARCHAR(64) NOT NULL,
    port                 INTEGER NOT NULL,
    secure               SMALLINT NOT NULL,
    paths                NVARCHAR(MAX) NOT NULL,
    state                NVARCHAR(64) NOT NULL,
    last_updated         BIGINT NOT NULL,
    version              NVARCHAR(255),
    revision             NVARCHAR(255),
    availability_zone_id NVARCHAR(255),
    capabilities         NVARCHAR(MAX),
    CONSTRAINT tpl_topology_pk PRIMARY KEY (id)
);

CREATE INDEX tpl_topology_router_id_idx ON tpl_topology (router_id);
CREATE INDEX tpl_topology_service_node_idx ON tpl_topology (service_id, node_id);
CREATE INDEX tpl_topology_last_updated_idx ON tpl_topology (last_updated);
