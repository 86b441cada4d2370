CREATE TABLE tpl_configuration (
    property_key         VARCHAR2(255) NOT NULL,
    property_value       VARCHAR2(1024),
    CONSTRAINT tpl_configuration_pk PRIMARY KEY (property_key)
);

CREATE TABLE tpl_topology (
    id                   VARCHAR2(64) NOT NULL,
    service_id           VARCHAR2(255) NOT NULL,
    node_id              VARCHAR2(255) NOT NULL,
    router_id            VARCHAR2(255) NOT NULL,
    created              NUMBER(19) NOT NULL,
    ip                   VARCHAR2(64) NOT NULL,
    port                 NUMBER(10) NOT NULL,
    secure               NUMBER(3) NOT NULL,
    paths                CLOB NOT NULL,
    state                VARCHAR2(64) NOT NULL,
    last_updated         NUMBER(19) NOT NULL,
    version              VARCHAR2(255),
    revision             VARCHAR2(255),
    availability_zone_id VARCHAR2(255),
    capabilities         CLOB,
    CONSTRAINT tpl_topology_pk PRIMARY KEY (id)
);

CREATE INDEX tpl_topology_router_id_idx ON tpl_topology (router_id);
CREATE INDEX tpl_topology_service_node_idx ON tpl_topology (service_id, node_id);
CREATE INDEX tpl_topology_last_updated_idx ON tpl_topology (last_updated);
