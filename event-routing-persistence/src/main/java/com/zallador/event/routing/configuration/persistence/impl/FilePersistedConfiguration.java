/*
 * Stores the routing configuration as JSON files under location/event/routing. Each service is one
 * file inside a subfolder per service type under services. The service-groups container and the
 * event-type assignments sit under servicegroups, and runtime settings under runtime. The
 * constructor derives every path, then either unpacks a bundled zip into an absent tree (with
 * bounded retries) or creates any missing folders, and finally builds the file watchdog handlers.
 * Each get method re-reads its file into a cached field, and each save method writes that field
 * back. Registering a listener connects a preparation listener to a handler and adds the handler
 * to this instance's RunWatchdog. Unregistering detaches the handler once its last listener is
 * gone.
 */
package com.zallador.event.routing.configuration.persistence.impl;

import com.zallador.event.routing.configuration.persistence.api.impl.EServiceUsage;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypeChangeListener;
import com.zallador.event.routing.configuration.persistence.api.impl.EventTypes;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.PersistedConfigurationException;
import com.zallador.event.routing.configuration.persistence.api.impl.RuntimeConfiguration;
import com.zallador.event.routing.configuration.persistence.api.impl.RuntimeConfigurationListener;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceChangeListener;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceEntry;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroup;
import com.zallador.event.routing.configuration.persistence.api.impl.ServiceGroups;
import com.zallador.event.routing.configuration.persistence.runwatchdog.impl.EventTypeAssignmentsListener;
import com.zallador.event.routing.configuration.persistence.runwatchdog.impl.FileWatchdogHandler;
import com.zallador.event.routing.configuration.persistence.runwatchdog.impl.RunWatchdog;
import com.zallador.event.routing.configuration.persistence.runwatchdog.impl.RuntimeConfigurationWatchDogListenerImpl;
import com.zallador.event.routing.configuration.persistence.runwatchdog.impl.ServiceGroupWatchdogListener;
import com.zallador.event.routing.configuration.persistence.runwatchdog.impl.ServiceJsonChangePreparationListener;
import com.zallador.event.routing.configuration.persistence.runwatchdog.impl.SubfolderWatchdogHandler;
import com.zallador.event.routing.configuration.persistence.runwatchdog.impl.WatchdogException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePersistedConfiguration implements PersistedConfiguration {
  private static Logger log = LoggerFactory.getLogger(FilePersistedConfiguration.class);

  private static final String JSON_SUFFIX = "json";

  private static final String JSON_EXTENSION = "." + JSON_SUFFIX;

  private static final String DEFAULT_CONFIG_ZIP = "defaultConfig.zip";

  private static final String SERVICE_GROUP_PREFIX = "servicegroup-";

  private static final String SERVICE_PREFIX = "service-";

  /**
   * Every derived folder lives under location/event/routing, and isEmptyConfig tests only whether
   * this directory exists.
   */
  private static final Path relativePath = Paths.get("event", "routing");

  /**
   * Used with failCounter <= this value, so the constructor makes up to 11 attempts. It sleeps 5
   * ms after failures 1 to 10 and rethrows the 11th failure.
   */
  private static final int MAX_TRIALS_FOR_CREATE_DEFAULT_CONFIGURATION = 10;

  private Path configLocation;

  private final Path servicesLocation;

  private final Path serviceGroupsLocation;

  /**
   * Replaced only when service-groups.json exists; otherwise it keeps the empty ServiceGroupsImpl
   * or the last value read.
   */
  private ServiceGroups theServiceGroupsContainer = new ServiceGroupsImpl();

  private final Path serviceGroupsContainerFile;

  /**
   * Same caching rule as the service groups container, applied to configuration.json.
   */
  private RuntimeConfiguration runtimeConfiguration = new RuntimeConfigurationImpl();

  private Path runtimeConfigurationFile;

  private FileWatchdogHandler eventTypeServiceGroupWatchdogHandler;

  private FileWatchdogHandler runtimeConfigurationFileWatchdogHandler;

  private FileWatchdogHandler eventTypesAssignmentsFileWatchdogHandler;

  private SubfolderWatchdogHandler serviceJsonFilesWatchdogHandler;

  /**
   * These four listeners last as long as the instance. They gather client listeners and are
   * attached to their handlers only when the first client registers.
   */
  private final ServiceJsonChangePreparationListener serviceJsonChangePreparationListener =
      new ServiceJsonChangePreparationListener();

  private final ServiceGroupWatchdogListener serviceGroupWatchdogListener =
      new ServiceGroupWatchdogListener();

  private final RuntimeConfigurationWatchDogListenerImpl runtimeConfigurationWatchDogListener =
      new RuntimeConfigurationWatchDogListenerImpl();

  private final EventTypeAssignmentsListener eventTypesAssignmentsListener =
      new EventTypeAssignmentsListener();

  private RunWatchdog runWatchdog;

  /**
   * Same caching rule, applied to eventtypes.json.
   */
  private EventTypes eventTypes = new EventTypesImpl();

  private Path eventTypesFile;

  /**
   * Collects the part of each file name between the prefix and the extension, across all
   * subfolders of the walk. For example, "service-orders.json" with "service-" and ".json" yields
   * "orders". The same name stored under two service types appears twice, and "service-.json"
   * yields an empty string.
   */
  private static class NameLister extends SimpleFileVisitor<Path> {

    private final List<String> nameList = new ArrayList<>();

    private final String prefix;

    private final String extension;

    private NameLister(String prefix, String extension) {
      this.prefix = prefix;
      this.extension = extension;
    }

    private List<String> getList() {
      return nameList;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
      Path fileName = file.getFileName();
      if (fileName != null && fileName.toString().startsWith(prefix)
          && fileName.toString().endsWith(extension)) {

        nameList.add(fileName.toString().substring(prefix.length(),
            fileName.toString().length() - extension.length()));
      }
      return FileVisitResult.CONTINUE;
    }

    /**
     * A missing start folder gives a new empty list instead of a walk failure, so an unknown
     * service type lists as empty.
     */
    private static List<String> list(Path loc, String prefix, String extension)
        throws PersistedConfigurationException {
      if (loc.toFile().exists()) {
        NameLister nameLister = new NameLister(prefix, extension);
        try {
          Files.walkFileTree(loc, nameLister);
        } catch (IOException e) {
          throw new PersistedConfigurationException(e);
        }
        return nameLister.getList();
      }

      return new ArrayList<>();
    }
  }

  /**
   * Unpacks the default configuration whenever event/routing is absent.
   */
  public FilePersistedConfiguration(Path location) throws PersistedConfigurationException {
    this(location, true);
  }

  public FilePersistedConfiguration(Path location, boolean checkEmptyConfig)
      throws PersistedConfigurationException {
    // Example: location /data gives /data/event/routing/services,
    // .../servicegroups/service-groups.json, .../servicegroups/eventtypes.json and
    // .../runtime/configuration.json.
    configLocation = location;
    servicesLocation = Paths.get(location.toAbsolutePath().toString(), relativePath.toString(),
        "services");
    serviceGroupsLocation = Paths.get(location.toAbsolutePath().toString(), relativePath.toString(),
        "servicegroups");
    serviceGroupsContainerFile =
        Paths.get(serviceGroupsLocation.toAbsolutePath().toString(), "service-groups.json");
    Path runtimeConfigurationLocation = Paths.get(location.toAbsolutePath().toString(),
        relativePath.toString(), "runtime");
    runtimeConfigurationFile =
        Paths.get(runtimeConfigurationLocation.toString(), "configuration.json");
    eventTypesFile = Paths.get(serviceGroupsLocation.toAbsolutePath().toString(), "eventtypes.json");
    dumpConfigurationLocations();
    // The archive is used only when checking is on and event/routing is absent. Otherwise only the
    // folders are created, so passing false on a fresh location leaves an empty tree with no
    // default groups.
    if (checkEmptyConfig && isEmptyConfig()) {
      // first try to copy the default configuration; if that fails, retry a limited
      // number of times, waiting 5ms between each trial
      boolean creationSuccessful = false;
      int failCounter = 0;
      while (!creationSuccessful) {
        try {
          createDefaultConfig();
          creationSuccessful = true;
          log.debug("creation of the default configuration succeeded!");
        } catch (PersistedConfigurationException e) {
          failCounter++;
          log.debug(
              "try creating the default configuration failed for the " + failCounter + ".time!");
          if (failCounter <= MAX_TRIALS_FOR_CREATE_DEFAULT_CONFIGURATION) {
            try {
              Thread.sleep(5);
            } catch (InterruptedException interrupted) {
              // Restores the interrupt flag before wrapping, so callers further up can still see
              // the interruption.
              Thread.currentThread().interrupt();
              throw new PersistedConfigurationException(interrupted);
            }
          } else {
            // tried enough; give up and throw exception
            throw e;
          }
        }
      }
    } else {
      try {
        // createDirectories does nothing for folders that already exist, so this branch is also
        // safe on a configured tree.
        Files.createDirectories(servicesLocation);
        Files.createDirectories(serviceGroupsLocation);
        Files.createDirectories(runtimeConfigurationLocation);
      } catch (IOException e) {
        throw new PersistedConfigurationException(e);
      }
    }

    // The handlers are only built here. register methods add them to runWatchdog, so no file is
    // watched until a listener registers.
    runWatchdog = new RunWatchdog();

    eventTypeServiceGroupWatchdogHandler = new FileWatchdogHandler(runWatchdog,
        serviceGroupsContainerFile.toFile(), true);
    // The two patterns match names not starting with a dot and names ending in .json in any letter
    // case.
    serviceJsonFilesWatchdogHandler = new SubfolderWatchdogHandler(runWatchdog, servicesLocation,
        "[^.].*", ".*\\.[jJ][sS][oO][nN]", true);
    runtimeConfigurationFileWatchdogHandler = new FileWatchdogHandler(runWatchdog,
        runtimeConfigurationFile.toFile(), true);
    eventTypesAssignmentsFileWatchdogHandler =
        new FileWatchdogHandler(runWatchdog, eventTypesFile.toFile(), true);
  }

  /**
   * Static, so default extraction is serialized across every instance in the JVM, even for
   * different locations.
   */
  private static Object lock = new Object();

  /**
   * Set when an extraction by this instance failed part way, so its retry copies the archive again
   * although event/routing already exists.
   */
  private boolean defaultConfigIncomplete = false;

  /**
   * Unpacks the bundled zip under configLocation, resolving each entry name against it. File
   * entries overwrite existing files, and directory entries are created. Files.copy needs the
   * parent folder to exist, so the archive must list each directory before the files inside it.
   */
  private void createDefaultConfig() throws PersistedConfigurationException {
    synchronized (lock) {
      log.info("Start creating default configuration...");
      // Checked again under the lock. A constructor that waited while another extracted the
      // archive then skips copying, but still logs "created". A retry after this instance's own
      // failed attempt copies again.
      if (defaultConfigIncomplete || isEmptyConfig()) {
        log.info("empty default configuration found; so create a new one");
        ClassLoader cl = this.getClass().getClassLoader();
        // Read through this class's class loader. A missing resource raises an exception, which
        // the constructor's loop retries like any other failure.
        try (InputStream configStream = cl.getResourceAsStream(DEFAULT_CONFIG_ZIP)) {
          if (configStream != null) {
            try (ZipInputStream configAsJar = new ZipInputStream(configStream)) {
              for (ZipEntry entry = configAsJar.getNextEntry(); entry != null; entry =
                  configAsJar.getNextEntry()) {
                Path filePath =
                    Paths.get(configLocation.toAbsolutePath().toString(), entry.getName());
                if (!entry.isDirectory()) {
                  Files.copy(configAsJar, filePath, StandardCopyOption.REPLACE_EXISTING);
                } else {
                  Files.createDirectories(filePath);
                }
                configAsJar.closeEntry();
              }
            }
          } else {
            throw new PersistedConfigurationException(Messages.getMessage("EDAERCPE0029"));
          }
        } catch (IOException e) {
          log.info("exception while creating default configuration!", e);
          // Set because a partial extraction already created event/routing, which would make
          // isEmptyConfig false and make the next attempt skip copying.
          defaultConfigIncomplete = true;
          throw new PersistedConfigurationException(e);
        }
      }
      log.info("default configuration created");
    }
  }

  /**
   * Only the existence of event/routing counts. A present but empty folder is treated as
   * configured.
   */
  private boolean isEmptyConfig() {
    Path rootPath = Paths.get(configLocation.toAbsolutePath().toString(), relativePath.toString());
    return !rootPath.toFile().exists();
  }

  private void unmarshalServiceGroups() throws PersistedConfigurationException {
    if (Files.exists(serviceGroupsContainerFile)) {
      theServiceGroupsContainer = (ServiceGroups) JsonMarshalling
          .unmarshal(serviceGroupsContainerFile.toFile(), ServiceGroupsImpl.class);
    }
  }

  /**
   * createDirectory creates a single level, which works because the constructor made the services
   * folder. The file is service-<name>.json inside the type folder. Names are not checked across
   * types, so the same name saved under two types leaves two files.
   */
  @Override
  public void saveService(String serviceName, String serviceType, Object service)
      throws PersistedConfigurationException {
    Path serviceTypeLocationAsPath =
        Paths.get(servicesLocation.toAbsolutePath().toString(), serviceType);
    if (!Files.exists(serviceTypeLocationAsPath)) {
      try {
        Files.createDirectory(serviceTypeLocationAsPath);
      } catch (IOException e) {
        throw new PersistedConfigurationException(e);
      }
    }
    File filename = Paths
        .get(servicesLocation.toAbsolutePath().toString(), serviceType,
            SERVICE_PREFIX + serviceName + JSON_EXTENSION)
        .toFile();

    JsonMarshalling.marshal(service, filename);
  }

  @Override
  public Object getService(String serviceName, Class<?> clazz) throws PersistedConfigurationException {
    // Returns null when no file exists. With duplicates across types, the first file the walk
    // meets wins.
    Path filePath = findServiceFile(serviceName);
    return filePath == null ? null : JsonMarshalling.unmarshal(filePath.toFile(), clazz);
  }

  @Override
  public boolean deleteService(String name) throws PersistedConfigurationException {
    // Deletes only the first match. It returns false when no file exists, and an I/O failure is
    // thrown rather than reported as false.
    Path file = FileFinder.find(servicesLocation, SERVICE_PREFIX + name + JSON_EXTENSION);
    if (file != null) {
      try {
        Files.delete(file);
        return true;
      } catch (IOException e) {
        throw new PersistedConfigurationException(e);
      }
    }

    return false;
  }

  @Override
  public List<String> listServiceNames() throws PersistedConfigurationException {
    // Walks every type subfolder, so names from all service types are merged.
    return NameLister.list(servicesLocation, SERVICE_PREFIX, JSON_EXTENSION);
  }

  @Override
  public List<String> listServiceNames(String serviceTypeName) throws PersistedConfigurationException {
    return NameLister.list(Paths.get(servicesLocation.toString(), serviceTypeName), SERVICE_PREFIX,
        JSON_EXTENSION);
  }

  /**
   * Written as servicegroup-<name>.json, separate from the service-groups.json container that
   * getServiceGroups reads. The cast means only ServiceGroupImpl instances can be saved; any other
   * implementation throws ClassCastException.
   */
  public void saveServiceGroup(ServiceGroup serviceGroup) throws PersistedConfigurationException {
    JsonMarshalling.marshal(serviceGroup,
        Paths.get(serviceGroupsLocation.toAbsolutePath().toString(),
            SERVICE_GROUP_PREFIX + ((ServiceGroupImpl) serviceGroup).getName() + JSON_EXTENSION)
            .toFile());
  }

  @Override
  public ServiceGroup createServiceGroup(String name) {
    // Only builds the object. It is neither saved nor added to the container.
    return new ServiceGroupImpl(name);
  }

  @Override
  public String getServiceTypeName(String serviceName) throws PersistedConfigurationException {
    Path filePath = findServiceFile(serviceName);
    // The type name is the folder holding the file; a file stored directly in services yields
    // "services".
    return filePath == null ? null : filePath.getParent().getFileName().toString();
  }

  private Path findServiceFile(String serviceName) throws PersistedConfigurationException {
    String filename = SERVICE_PREFIX + serviceName + JSON_EXTENSION;
    return FileFinder.find(servicesLocation, filename);
  }

  @Override
  public void registerServiceChangeListener(ServiceChangeListener serviceChangeListener)
      throws PersistedConfigurationException {
    try {
      // The client listener is held by the preparation listener. Only that preparation listener is
      // registered with the handler, and the handler is then added to runWatchdog.
      serviceJsonChangePreparationListener.registerListener(serviceChangeListener);
      serviceJsonFilesWatchdogHandler.registerListener(serviceJsonChangePreparationListener);
      runWatchdog.add(serviceJsonFilesWatchdogHandler);
    } catch (WatchdogException e) {
      log.error("", e);
      throw new PersistedConfigurationException(e);
    }
  }

  @Override
  public void unregisterServiceChangeListener(ServiceChangeListener serviceChangeListener) {
    serviceJsonChangePreparationListener.unregisterListener(serviceChangeListener);
    // The handler is detached only after the last client leaves. It is not removed from
    // runWatchdog here.
    if (serviceJsonChangePreparationListener.getListeners().isEmpty()) {
      serviceJsonFilesWatchdogHandler.unregisterListener();
    }
  }

  @Override
  public void registerEventTypeChangeListener(QName eventType,
      EventTypeChangeListener eventTypeListener) throws PersistedConfigurationException {
    // The same client listener is attached for both sources, so a change to service-groups.json or
    // to eventtypes.json can notify it.
    serviceGroupWatchdogListener.addListener(eventType, eventTypeListener);
    eventTypesAssignmentsListener.addListener(eventType, eventTypeListener);
    try {
      eventTypeServiceGroupWatchdogHandler.registerListener(serviceGroupWatchdogListener);
      eventTypesAssignmentsFileWatchdogHandler.registerListener(eventTypesAssignmentsListener);
    } catch (WatchdogException e) {
      log.error("", e);
      throw new PersistedConfigurationException(e);
    }
    // Both handlers are added after both registrations succeed. An exception above leaves them out
    // of runWatchdog.
    runWatchdog.add(eventTypeServiceGroupWatchdogHandler, eventTypesAssignmentsFileWatchdogHandler);
  }

  @Override
  public void unregisterEventTypeChangeListener(QName eventType) {
    if (log.isDebugEnabled()) {
      log.debug("Unregister event type listener for event type {}", eventType);
    }
    // Each handler is detached on its own once its listener set is empty; the two sets can empty
    // at different times.
    eventTypesAssignmentsListener.removeListener(eventType);
    if (eventTypesAssignmentsListener.getListeners().isEmpty()) {
      eventTypesAssignmentsFileWatchdogHandler.unregisterListener();
    }
    serviceGroupWatchdogListener.removeListener(eventType);
    if (serviceGroupWatchdogListener.getListeners().isEmpty()) {
      eventTypeServiceGroupWatchdogHandler.unregisterListener();
    }
    if (log.isDebugEnabled()) {
      log.debug("Event type listener for event type {} unregistered!", eventType);
    }
  }

  @Override
  public void unregisterEventTypeChangeListener(EventTypeChangeListener eventTypeListener) {
    if (log.isDebugEnabled()) {
      log.debug("Unregister all event type listeners...");
    }
    // Removes this listener instance for every event type it was registered under, using the same
    // detach rule per handler.
    eventTypesAssignmentsListener.removeListener(eventTypeListener);
    if (eventTypesAssignmentsListener.getListeners().isEmpty()) {
      eventTypesAssignmentsFileWatchdogHandler.unregisterListener();
    }
    serviceGroupWatchdogListener.removeListener(eventTypeListener);
    if (serviceGroupWatchdogListener.getListeners().isEmpty()) {
      eventTypeServiceGroupWatchdogHandler.unregisterListener();
    }
    if (log.isDebugEnabled()) {
      log.debug("All event type listeners unregistered!");
    }
  }

  @Override
  public void registerRuntimeConfigurationListener(RuntimeConfigurationListener listener)
      throws PersistedConfigurationException {
    // Collected first, then the shared preparation listener is attached to the configuration.json
    // handler.
    runtimeConfigurationWatchDogListener.addListener(listener);
    try {
      runtimeConfigurationFileWatchdogHandler.registerListener(runtimeConfigurationWatchDogListener);
    } catch (WatchdogException e) {
      log.error("", e);
      throw new PersistedConfigurationException(e);
    }
    runWatchdog.add(runtimeConfigurationFileWatchdogHandler);
  }

  @Override
  public void unregisterRuntimeConfigurationListener(RuntimeConfigurationListener listener)
      throws PersistedConfigurationException {
    if (log.isDebugEnabled()) {
      log.debug("Unregister Runtime Configuration change listener...");
    }
    runtimeConfigurationWatchDogListener.removeListener(listener);
    // The runtime handler is detached only after the last runtime listener is removed.
    if (runtimeConfigurationWatchDogListener.getListeners().isEmpty()) {
      runtimeConfigurationFileWatchdogHandler.unregisterListener();
    }
    if (log.isDebugEnabled()) {
      log.debug("Runtime Configuration change listener unregistered!");
    }
  }

  @Override
  public ServiceEntry getSourceService(QName eventType) throws PersistedConfigurationException {

    // Re-reads service-groups.json, so edits made to previously returned groups but not saved are
    // dropped from the cache.
    ServiceGroups serviceGroups = getServiceGroups();

    for (ServiceGroup serviceGroup : serviceGroups.listServiceGroups()) {
      for (QName et : serviceGroup.listEventTypes()) {
        // Compares by QName string form. The first group listing the type decides: it returns that
        // group's first SOURCE_ONLY or SOURCE_AND_DESTINATION entry, or null, without falling back
        // to the default group.
        if (et.toString().equals(eventType.toString())) {
          for (ServiceEntry serviceEntry : serviceGroup.listServices()) {
            EServiceUsage usage = serviceEntry.getUsage();
            if (usage == EServiceUsage.SOURCE_AND_DESTINATION
                || usage == EServiceUsage.SOURCE_ONLY) {
              return serviceEntry;
            }
          }
          return null;
        }
      }
    }

    // Reached only when no group lists the event type. It then returns the first source-capable
    // service of the default group, or null.
    for (ServiceEntry serviceEntry : serviceGroups.getServiceGroup(DEFAULT_SERVICE_GROUP_NAME)
        .listServices()) {
      EServiceUsage usage = serviceEntry.getUsage();
      if (usage == EServiceUsage.SOURCE_AND_DESTINATION
          || usage == EServiceUsage.SOURCE_ONLY) {
        return serviceEntry;
      }
    }

    return null;
  }

  @Override
  public ServiceEntry getSourceService(String eventType) throws PersistedConfigurationException {
    // QName.valueOf accepts "{namespace}local" or a bare local name, which yields an empty
    // namespace.
    return getSourceService(QName.valueOf(eventType));
  }

  @Override
  public List<ServiceEntry> getDestinationServices(String eventType)
      throws PersistedConfigurationException {
    return getDestinationServices(QName.valueOf(eventType));
  }

  @Override
  public List<ServiceEntry> getDestinationServices(QName eventType) throws PersistedConfigurationException {
    // The result is never null, but it may be empty.
    List<ServiceEntry> destinationServices = new ArrayList<ServiceEntry>();
    ServiceGroups serviceGroups = getServiceGroups();

    for (ServiceGroup serviceGroup : serviceGroups.listServiceGroups()) {
      // Here matching uses QName equality via contains. The first group listing the type returns
      // all its DESTINATION_ONLY and SOURCE_AND_DESTINATION entries, even none, with no fallback.
      if (serviceGroup.listEventTypes().contains(eventType)) {
        for (ServiceEntry serviceEntry : serviceGroup.listServices()) {
          EServiceUsage usage = serviceEntry.getUsage();
          if (usage == EServiceUsage.SOURCE_AND_DESTINATION
              || usage == EServiceUsage.DESTINATION_ONLY) {
            destinationServices.add(serviceEntry);
          }
        }
        return destinationServices;
      }
    }

    // Used only when no group lists the type. It collects every destination-capable service of the
    // default group.
    for (ServiceEntry serviceEntry : serviceGroups.getServiceGroup(DEFAULT_SERVICE_GROUP_NAME)
        .listServices()) {
      EServiceUsage usage = serviceEntry.getUsage();
      if (usage == EServiceUsage.SOURCE_AND_DESTINATION
          || usage == EServiceUsage.DESTINATION_ONLY) {
        destinationServices.add(serviceEntry);
      }
    }
    return destinationServices;
  }

  @Override
  public ServiceGroups getServiceGroups() throws PersistedConfigurationException {
    // Each call replaces the cached container when the file exists. Call saveServiceGroups before
    // another get, or edits to the earlier returned object are lost.
    unmarshalServiceGroups();
    return theServiceGroupsContainer;
  }

  @Override
  public void saveServiceGroups() throws PersistedConfigurationException {
    // Writes the cached container, which is still the empty default if the file was never read or
    // did not exist.
    JsonMarshalling.marshal(theServiceGroupsContainer, serviceGroupsContainerFile.toFile());
  }

  private void dumpConfigurationLocations() {
    // Only the services and service-group folders are logged; the runtime and event-type files are
    // not.
    if (log.isDebugEnabled()) {
      log.debug("Persisted configuration locations:");
      log.debug("servicesLocation - " + servicesLocation);
      log.debug("serviceGroupsLocation - " + serviceGroupsLocation);
    }
  }

  @Override
  public RuntimeConfiguration getRuntimeConfiguration() throws PersistedConfigurationException {
    // Same re-read rule as getServiceGroups; unsaved edits to an earlier returned object are
    // replaced.
    unmarshalRuntimeConfiguration();
    return runtimeConfiguration;
  }

  @Override
  public EventTypes getEventTypes() throws PersistedConfigurationException {
    // Same re-read rule: eventtypes.json replaces the cached value whenever it exists.
    unmarshalEventTypes();
    return eventTypes;
  }

  private void unmarshalEventTypes() throws PersistedConfigurationException {
    if (Files.exists(eventTypesFile)) {
      eventTypes =
          (EventTypes) JsonMarshalling.unmarshal(eventTypesFile.toFile(), EventTypesImpl.class);
    }
  }

  @Override
  public void saveEventTypes() throws PersistedConfigurationException {
    // Writes the cached object, creating eventtypes.json if it was absent.
    JsonMarshalling.marshal(eventTypes, eventTypesFile.toFile());
  }

  @Override
  public void saveRuntimeConfiguration() throws PersistedConfigurationException {
    // Writes the cached runtime configuration, or the empty default if none was read yet.
    JsonMarshalling.marshal(runtimeConfiguration, runtimeConfigurationFile.toFile());
  }

  private void unmarshalRuntimeConfiguration() throws PersistedConfigurationException {
    if (Files.exists(runtimeConfigurationFile)) {
      runtimeConfiguration = (RuntimeConfiguration) JsonMarshalling
          .unmarshal(runtimeConfigurationFile.toFile(), RuntimeConfigurationImpl.class);
    }
  }

  @Override
  public boolean isRuntimeConfigurationStored() {
    // Tests existence only; an empty or unreadable file still counts as stored.
    return runtimeConfigurationFile.toFile().exists();
  }

  @Override
  public boolean isEventTypesStored() {
    // Same existence-only test for eventtypes.json.
    return eventTypesFile.toFile().exists();
  }
}
