/*
 * Describes the UniversalMessaging service type to the routing framework. It declares reliable and
 * best-effort delivery and the ability to act as a source, and names MessagingSettings as its
 * configuration class, from whose Messaging element it reads the service name and description.
 * getWebUiBinding returns a classpath XML resource as text. encrypt replaces a non-empty Auth
 * password in place with the supplied encryptor's output.
 */
package com.zallador.event.routing.service.configuration.um;

import com.zallador.event.routing.configuration.AbstractServiceType;
import com.zallador.event.routing.configuration.ConfigurationTypeData;
import com.zallador.event.routing.configuration.RoutingException;
import com.zallador.event.routing.configuration.ServiceType;
import com.zallador.event.routing.configuration.ValidationMessage;
import com.zallador.event.routing.configuration.messagingsettings.MessagingSettings;
import com.zallador.event.routing.encryption.NervTextEncryptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniversalMessagingServiceType extends AbstractServiceType {

    static final String CONFIGURATION = "Configuration";    
    private static final Logger logger = LoggerFactory.getLogger(UniversalMessagingServiceType.class);

    @Override
    public boolean supportsReliable() {
        return true;
    }

    @Override
    public boolean supportsBestEffort() {
        return true;
    }
    
    @Override
    public boolean isExternallyConfigured() {
        return false;
    }
    
    @Override
    public boolean canActAsSource() {
    	return true;
    }

    @Override
    public String getName() {
        return "UniversalMessaging";
    }
    
    @Override
    public String getDisplayName() {
        return getName();
    }
    
    /**
     * encrypt casts to this class without checking, so any configuration object handed to this
     * type must be a MessagingSettings.
     */
    @Override
    public Class<?> getServiceConfigurationObjectClass() {
        return MessagingSettings.class;
    }
    
    @Override
    public Collection<ValidationMessage> validateConfigurationValues(Object configurationObject,String runtimeComponentId, String instanceId) throws RoutingException {
        return super.validateConfigurationValues(configurationObject, runtimeComponentId, instanceId);        
    }
    
    /**
     * Builds a new anonymous descriptor on each call; its values are constant and declare the
     * configuration as XML of type "COMMON-WMMESSAGING-ER" in the "MESSAGING" category.
     */
    @Override
    public ConfigurationTypeData getConfigurationTypeData() {
        return new ConfigurationTypeData() {

            @Override
            public String getMimeType() {
                return "application/xml";
            }

            @Override
            public String getConfigurationTypeId() {
                return "COMMON-WMMESSAGING-ER";
            }

            @Override
            public String getConfigurationTypeDisplayName() {
                return "EventRouting Messaging based on webMethods Messaging";
            }

            @Override
            public String getConfigurationTypeDescription() {
                return "EventRouting Messaging based on webMethods Messaging";
            }

            @Override
            public String getConfigurationTypeCategoryId() {
                return "MESSAGING";                                                                
            }

            @Override
            public String getConfigurationTypeCategoryDisplayName() {
                return "Messaging Services";
            }
        };
    }

    @Override
    public String getServiceName(Object configurationObject) {
        return getMessaging(configurationObject).getAlias();
    }
    
    /**
     * Returns null for any object that is not a MessagingSettings, null included, since instanceof
     * is false for null.
     */
    private static MessagingSettings.Messaging getMessaging(Object configurationObject) {
        if (configurationObject instanceof  MessagingSettings) {
            MessagingSettings msSetting = (MessagingSettings)configurationObject;
            return msSetting.getMessaging();
        }        
        return null;
    }

    @Override
    public String getServiceDescription(Object configurationObject) {
        return getMessaging(configurationObject).getDescription();
    }

    @Override
    public List<String> getInstancesViewColumnNames() {        
        return null;
    }
    
    @Override
    public Map<ServiceType.PropertyOption, String> getMetaData(String propertyName) {
        return null;
    }
    
    /**
     * Reads the resource line by line and ends each line with '\n', so CRLF endings become LF and
     * a non-empty file always ends in a newline.
     */
    @Override
    public String getWebUiBinding() throws RoutingException {        
        // Read the UI binding XML from the classpath
        logger.info(Messages.getMessage(Messages.EDA_ERSCUM_E_0000));
        ClassLoader cl = this.getClass().getClassLoader();
        StringBuilder sb = new StringBuilder();
        // The resource is found through this class's class loader, and try-with-resources closes
        // the readers and the stream in reverse order even when reading fails.
        try (InputStream is = cl.getResourceAsStream("messagingUmUiBinding.xml");
                InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"));
                BufferedReader br = new BufferedReader(isr);) {
            
            String inputLine = br.readLine();
            while (inputLine != null) {
                sb.append(inputLine).append('\n');
                inputLine = br.readLine();                
            }
            
        } catch (IOException ex) {
            // An I/O failure is logged and rethrown as a RoutingException, so the caller never
            // receives partly read text.
            logger.error("", ex);
            throw new RoutingException(ex);
        }
        String uiBinding = sb.toString();
        // The full binding text is passed as the only format argument of the message template.
        logger.info(Messages.getMessage(Messages.EDA_ERSCUM_E_0001, uiBinding));
        return uiBinding;
    }
    
    /**
     * Modifies the given object and returns the same instance rather than a copy.
     */
    @Override
    public Object encrypt(Object configurationObject, NervTextEncryptor textEncryptor) throws RoutingException {
        MessagingSettings umServiceConfig = (MessagingSettings) configurationObject;
        
        // A null provider or Auth just skips encryption, and a null or empty password is left
        // unchanged.
        MessagingSettings.Messaging.Provider provider = umServiceConfig.getMessaging().getProvider();
        if (provider != null) {        
            MessagingSettings.Messaging.Provider.Auth auth = provider.getAuth();
            try {
                if (auth != null) {
                    String password = auth.getPassword();
                    if (password != null && !password.isEmpty()) {
                        auth.setPassword(textEncryptor.encryptForCamel(password));
                    }
                }
            } catch (Exception ex) {
                // Any exception from the encryptor is wrapped in RoutingException; setPassword was
                // not reached, so the object still holds the original password.
                throw new RoutingException(ex);
            }
        }

        return configurationObject;
    }    
    
    @Override
    public List<String> getPropertyNames() {
        return null;
    }	    
}
