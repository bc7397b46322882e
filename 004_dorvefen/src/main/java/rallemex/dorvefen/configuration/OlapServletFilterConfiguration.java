/*
 * JAXB-bound description of a servlet filter, read from a filter element or built directly in
 * code. The element holds filter-name, filter-class and any number of init-param elements.
 * validate is the only check that name and class are present, so it must pass before
 * getFilterClass is relied on.
 */
package rallemex.dorvefen.configuration;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@XmlRootElement(name="filter")
public class OlapServletFilterConfiguration{

/*----------------------------------------------------------------------------*/
@XmlRootElement(name="init-param")
public static class InitParam{
	
	/*---------------------------------------------------------------------------*/
	@XmlElement(name="param-name",required=true)
	private String name;
	
	@XmlElement(name="param-value",required=true)
	private String value;
	
	/*---------------------------------------------------------------------------*/
	@SuppressWarnings("unused")
	public InitParam(){
		}
	
	/**
	 * Used when building parameters in code; JAXB uses the no-argument constructor.
	 */
	public InitParam(String name,String value){
		this.name=name;
		this.value=value;
		}
	
	/*---------------------------------------------------------------------------*/
	public String getName(){
		return this.name;
		}
	
	public String getValue(){
		return this.value;
		}
	
	/*---------------------------------------------------------------------------*/
	}

/*----------------------------------------------------------------------------*/
@XmlElement(name="filter-name",required=true)
private String filterName;

@XmlElement(name="filter-class",required=true)
private String filterClass;

/**
 * Collected by the init-param root element name declared on InitParam.
 */
@XmlElementRef(type=InitParam.class)
private List<InitParam> initParams;

/*----------------------------------------------------------------------------*/
public OlapServletFilterConfiguration(){
	}

public OlapServletFilterConfiguration(final String filterName,final String filterClass,
		final InitParam... initParams){
	this.filterName=filterName;
	this.filterClass=filterClass;
	// Gives a fixed-size list backed by the given array. A null array leaves the list null, which
	// the getter turns into an empty list.
	this.initParams=initParams==null?null:Arrays.asList(initParams);
	}

/*----------------------------------------------------------------------------*/
public void validate()throws OlapConfigurationException{
	// mandatory fields
	if(this.filterName==null)
		throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING,"Servlet filter : name");
	
	// Init parameters are not checked, so a parameter may still lack a name or value.
	if(this.filterClass==null)
		throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING,"Servlet filter : class");
	}

/*----------------------------------------------------------------------------*/
public String getFilterName(){
	return this.filterName;
	}

public String getFilterClass(){
	// Trims whitespace left around the class name in XML text; a null class throws here.
	return this.filterClass.trim();
	}

public List<InitParam> getInitParams(){
	// Returns an empty list when no parameters were given.
	return this.initParams==null?Collections.emptyList():this.initParams;
	}

/*----------------------------------------------------------------------------*/
}
