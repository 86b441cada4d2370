/*
 * Receives client-streamed heartbeats over gRPC and records the reported services in the topology.
 * Each stream first checks that the principal in the gRPC context is a service admin, and answers
 * PERMISSION_DENIED otherwise. Each heartbeat message is converted by ProtoServiceNodeMapper and
 * handed to TopologyService, and the returned observer remembers only the latest outcome. On
 * completion a single response reports success, or how many records of the last failed batch were
 * lost.
 */
package com.jalrenor.topology.server.topology.resource;

import com.jalrenor.access.v1.serviceregistry.ServiceRegistryResourceGrpc;
import com.jalrenor.access.v1.serviceregistry.Serviceregistry;
import com.jalrenor.topology.server.security.AuthorizationService;
import com.jalrenor.topology.server.security.GrpcKeys;
import com.jalrenor.topology.server.security.TokenPrincipal;
import com.jalrenor.topology.server.topology.model.ServiceNode;
import com.jalrenor.topology.server.topology.service.TopologyService;

import io.grpc.Context;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import jakarta.ws.rs.ForbiddenException;

import java.text.MessageFormat;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RpcServiceRegistryResource extends ServiceRegistryResourceGrpc.ServiceRegistryResourceImplBase {

    private final TopologyService topologyService;
    private final AuthorizationService authorizationService;

    public RpcServiceRegistryResource(TopologyService topologyService, AuthorizationService authorizationService) {
        this.topologyService = topologyService;
        this.authorizationService = authorizationService;

        // Protos verbose logging
        log.trace("Using protobuf definition: {}", Serviceregistry.getDescriptor().toProto());
    }

    @Override
    public StreamObserver<Serviceregistry.HeartbeatInfo> sendHeartbeat(StreamObserver<Serviceregistry.SendHeartbeatResponse> responseObserver) {
        TokenPrincipal tokenPrincipal = GrpcKeys.JF_TOKEN_CTX_KEY.get(Context.current());
        try {
            authorizationService.assertServiceAdmin(tokenPrincipal);
        } catch (ForbiddenException e) {
            reportForbiddenError(responseObserver, e);
            // The response stream is already terminated with PERMISSION_DENIED, so no inbound
            // observer is supplied.
            return null;
        }

        return new StreamObserver<>() {
            // Only the latest heartbeat's failure is kept, because a later success resets this to
            // null. Example: a failed batch of 3 followed by a successful batch of 2 ends with the
            // plain completion message.
            ErrorHolder errorHolder;

            @Override
            public void onNext(Serviceregistry.HeartbeatInfo heartBeat) {
                List<Serviceregistry.ServiceInfo> heartBeatServicesList = heartBeat.getServicesList();
                if (log.isTraceEnabled()) {
                    heartBeatServicesList.forEach(service -> log.trace("Recording heartbeat for service: {}", service));
                }
                try {
                    List<ServiceNode> servicesList = ProtoServiceNodeMapper.MAPPER.grpcServiceInfoListToServiceNodeList(heartBeatServicesList);
                    // A failure in mapping or recording is caught below instead of ending the
                    // stream, so the client can keep sending.
                    topologyService.recordServiceNodes(servicesList.toArray(new ServiceNode[0]));
                    errorHolder = null;
                } catch (Exception e) {
                    log.debug("Exception thrown while saving heartbeat info", e);
                    // The whole batch counts as lost; a failing heartbeat with 4 services reports
                    // 4 record(s).
                    errorHolder = new ErrorHolder(heartBeatServicesList.size(), e.getMessage());
                }
            }

            @Override
            public void onError(Throwable t) {
                String errorMessage = "ERROR: " + t.getMessage();
                log.warn("Got error from topology heartbeat: {}", errorMessage);
                log.debug("Got error from topology heartbeat", t);
                // The client's error is passed on as INTERNAL, with the original throwable as
                // cause, and no summary message is sent on this path.
                responseObserver.onError(Status.INTERNAL.withDescription(errorMessage).withCause(t).asRuntimeException());
            }

            @Override
            public void onCompleted() {
                String message;
                if (errorHolder != null) {
                    message = errorHolder.toFormattedMessage();
                    log.warn("Receiving heartbeats completed with error and {} record(s) were lost. Reason: {}",
                            errorHolder.numberOfRecords, errorHolder.message);
                } else {
                    message = "Receiving heartbeats completed";
                    log.debug(message);
                }
                responseObserver.onNext(Serviceregistry.SendHeartbeatResponse.newBuilder().setMessage(message).build());

                responseObserver.onCompleted();
            }
        };
    }

    private void reportForbiddenError(StreamObserver<Serviceregistry.SendHeartbeatResponse> responseObserver, ForbiddenException e) {
        if (log.isDebugEnabled()) {
            log.debug(e.getClass().toString(), e);
        }
        Metadata metadata = new Metadata();
        metadata.put(GrpcKeys.ERROR_MESSAGE_KEY, String.valueOf(e.getMessage()));

        Status status = Status.PERMISSION_DENIED;
        // PERMISSION_DENIED carries no description of its own, so the exception message is
        // attached. The same message also goes into metadata, where String.valueOf turns a null
        // message into the text "null".
        if (StringUtils.isEmpty(status.getDescription())) {
            status = status.withDescription(e.getMessage());
        }

        responseObserver.onError(new StatusRuntimeException(status, metadata));
    }

    /**
     * Batch size and exception message of the last failed heartbeat. The client-facing text
     * repeats the warning logged in onCompleted.
     */
    private record ErrorHolder(int numberOfRecords, String message) {
        String toFormattedMessage() {
            return MessageFormat.format("Receiving heartbeats completed with error and {0} record(s) were lost. Reason: {1}", numberOfRecords, message);
        }
    }
}
