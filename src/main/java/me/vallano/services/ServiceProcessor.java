package me.vallano.services;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.TypeParameterElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/**
 * The supported version caps at Java 8, so newer source levels make the compiler warn about this
 * processor.
 */
@SupportedSourceVersion(SourceVersion.RELEASE_8)
@SupportedAnnotationTypes({"me.vallano.services.UtilServiceClass"})
public class ServiceProcessor extends AbstractProcessor {

    private static final Configuration config;

    static {
        // The version pins FreeMarker's template behaviour; templates are loaded from the
        // /templates classpath folder next to this class.
        config = new Configuration(Configuration.VERSION_2_3_23);
        config.setClassForTemplateLoading(ServiceProcessor.class, "/templates");
    }

    /**
     * Main method which will go through the annotated classes and process them one by one.
     */
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        for (Element element : roundEnv.getElementsAnnotatedWith(UtilServiceClass.class)) {
            // Forward a message so the messager can do its thing.
            processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, "Processing utility class: " + element);
            // The annotation only targets types, so every annotated element is a TypeElement.
            TypeElement classElement = (TypeElement)element;

            // Build a model with all data for the freemarker template.
            Map<String, Object> model = buildModel(classElement);

            Writer writer = null;
            try {
                // Open the template and the target file.
                final Template template = config.getTemplate("ServiceClass.flt");
                // For example, com.x.StringUtils produces com.x.StringUtilsService in the same
                // package.
                JavaFileObject targetClassFile = processingEnv.getFiler().createSourceFile(model.get("packageName") + "." + classElement.getSimpleName() + "Service");
                writer  = targetClassFile.openWriter();

                // Process the template
                template.process(model, writer);

                // Close the writer, making the file ready.
                writer.close();
            } catch (IOException e) {
                // On failure the class gets no generated file and the loop moves on to the next
                // element.
                e.printStackTrace();
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, e.toString(), classElement);
            } catch (TemplateException e) {
                e.printStackTrace();
                processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, e.toString(), classElement);
            }

        }

        // Returning true claims the annotation, so other processors are not handed it.
        return true;
    }

    /**
     * Builds a model map with package name and methods.
     * @param element element processed.
     * @return the mapped model.
     */
    private Map<String, Object> buildModel(TypeElement element) {
        // A nested class is enclosed by a type, so its package is looked up.
        PackageElement packageElement = processingEnv.getElementUtils().getPackageOf(element);
        Map<String, Object> model = new HashMap<String, Object>();

        model.put("packageName", packageElement.getQualifiedName());
        model.put("className", element.getSimpleName());
        model.put("qualifiedName", element.getQualifiedName());
        model.put("methods", getMethods(element));

        return model;
    }

    /**
     * Loops through all methods and any superclasses to get all public static methods.
     * @param element element processed.
     * @return the list of all public static methods + superclass methods.
     */
    private List<Map<String, Object>> getMethods(TypeElement element) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

        // Check if there is any inheritance in classes,
        // and apply this same method on the superElement.
        if (element.getSuperclass().getKind() != TypeKind.NONE) {
            TypeMirror superMirror = element.getSuperclass();
            TypeElement superElement = (TypeElement) ((DeclaredType) superMirror).asElement();

            // Superclass methods are added first, so the deepest ancestor's methods come first.
            result.addAll(getMethods(superElement));
        }

        // Only members declared directly in this type are read here; instance and non-public
        // methods are skipped.
        for (Element enclosedElement : element.getEnclosedElements()) {
            if (enclosedElement.getKind() == ElementKind.METHOD
                && enclosedElement.getModifiers().contains(Modifier.STATIC)
                && enclosedElement.getModifiers().contains(Modifier.PUBLIC)) {
                ExecutableElement method = (ExecutableElement) enclosedElement;
                result.add(getModel(method));
            }
        }

        return result;
    }

    /**
     * Builds a model map for an executable element (method)
     * @param method the instance of the method
     * @return mapped method data
     */
    private Map<String, Object> getModel(ExecutableElement method) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<String> arguments = new ArrayList<String>();
        List<String> argumentNames = new ArrayList<String>();
        List<String> argumentTypes = new ArrayList<String>();
        List<String> exceptions = new ArrayList<String>();
        List<String> typeParameters = new ArrayList<String>();

        result.put("name", method.getSimpleName());
        // The TypeMirror is stored as-is and rendered by its string form in the template.
        result.put("type", method.getReturnType());
        result.put("arguments", arguments);
        result.put("argumentNames", argumentNames);
        result.put("argumentTypes", argumentTypes);
        result.put("exceptions", exceptions);
        result.put("typeParameters", typeParameters);

        for (TypeParameterElement element : method.getTypeParameters()) {
            // An unbounded type parameter still reports its implicit java.lang.Object bound.
            String bounds = "";
            for (TypeMirror bound : element.getBounds()) {
                bounds += (bounds.isEmpty() ? "" : " & ") + bound;
            }
            typeParameters.add(element + " extends " + bounds);
        }

        for (VariableElement argument : method.getParameters()) {
            // For example, "int count" as it would appear in a parameter list.
            arguments.add(argument.asType() + " " + argument.getSimpleName());
            argumentNames.add(argument.getSimpleName().toString());
            argumentTypes.add(argument.asType().toString());
        }

        for (TypeMirror exception : method.getThrownTypes()) {
            exceptions.add(exception.toString());
        }

        return result;
    }

}
