/*
 * Defines the app's dependency-injection component tree as abstract classes and modules that
 * Dagger implements. SingletonC is the root; ActivityRetainedC and ServiceC sit under it,
 * ActivityC and ViewModelC under ActivityRetainedC, FragmentC and ViewC under ActivityC, and
 * ViewWithFragmentC under FragmentC. Each parent learns of a child through a small module whose
 * subcomponents attribute declares the child and whose @Binds method exposes the child's Builder
 * as the matching Hilt builder type. Hilt's component managers reach those builders through the
 * entry-point interfaces each parent implements, so components are built top-down and a child sees
 * every binding of its ancestors.
 */
package com.evvivio.android;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.evvivio.android.data.sync.HbSyncWorker_HiltModule;
import com.evvivio.android.di.AppModule;
import com.evvivio.android.di.CacheModule;
import com.evvivio.android.di.RepositoryModule;
import com.evvivio.android.ui.pages.account.HbAccountSecurityViewModel_HiltModules;
import com.evvivio.android.ui.pages.article.HbArticleViewModel_HiltModules;
import com.evvivio.android.ui.pages.discover.HbDiscoverViewModel_HiltModules;
import com.evvivio.android.ui.pages.favorites.HbFavoritesViewModel_HiltModules;
import com.evvivio.android.ui.pages.feedadd.HbFeedAddViewModel_HiltModules;
import com.evvivio.android.ui.pages.feeds.HbFeedsViewModel_HiltModules;
import com.evvivio.android.ui.pages.membership.HbMembershipViewModel_HiltModules;
import com.evvivio.android.ui.pages.onboarding.HbOnboardingViewModel_HiltModules;
import com.evvivio.android.ui.pages.profile.HbEditProfileViewModel_HiltModules;
import com.evvivio.android.ui.pages.profile.HbProfileViewModel_HiltModules;
import com.evvivio.android.ui.pages.search.HbSearchViewModel_HiltModules;
import com.evvivio.android.ui.pages.settings.HbSettingsViewModel_HiltModules;
import com.evvivio.android.ui.screens.article.ArticleAiAssistViewModel_HiltModules;
import com.evvivio.android.ui.screens.home.HomeViewModel_HiltModules;
import com.evvivio.android.ui.screens.login.LoginViewModel_HiltModules;
import com.evvivio.android.ui.screens.login.RegisterViewModel_HiltModules;
import com.evvivio.android.ui.screens.login.ResetPasswordViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * Only a namespace for the nested component types; it is never used as an instance.
 */
public final class EvvivioApplication_HiltComponents {
  /**
   * Private so the namespace class cannot be instantiated.
   */
  private EvvivioApplication_HiltComponents() {
  }

  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          CacheModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          HbSyncWorker_HiltModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          RepositoryModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements EvvivioApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  @dagger.Module(subcomponents = ServiceC.class)
  interface ServiceCBuilderModule {
    /**
     * Exposes ServiceC.Builder as ServiceComponentBuilder, the type the service entry point on
     * SingletonC hands back.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Same pattern as the service builder module, making ActivityRetainedC a child of SingletonC.
   */
  @dagger.Module(subcomponents = ActivityRetainedC.class)
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  @Subcomponent(
      modules = {
          ArticleAiAssistViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          HbAccountSecurityViewModel_HiltModules.KeyModule.class,
          HbArticleViewModel_HiltModules.KeyModule.class,
          HbDiscoverViewModel_HiltModules.KeyModule.class,
          HbEditProfileViewModel_HiltModules.KeyModule.class,
          HbFavoritesViewModel_HiltModules.KeyModule.class,
          HbFeedAddViewModel_HiltModules.KeyModule.class,
          HbFeedsViewModel_HiltModules.KeyModule.class,
          HbMembershipViewModel_HiltModules.KeyModule.class,
          HbOnboardingViewModel_HiltModules.KeyModule.class,
          HbProfileViewModel_HiltModules.KeyModule.class,
          HbSearchViewModel_HiltModules.KeyModule.class,
          HbSettingsViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          LoginViewModel_HiltModules.KeyModule.class,
          RegisterViewModel_HiltModules.KeyModule.class,
          ResetPasswordViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Builder Hilt's activity-retained manager calls to create this component; it adds nothing to
    // the Hilt builder it extends.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Per-service component with no modules or scope of its own, so services see only bindings
   * inherited from SingletonC.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Makes ActivityC a child of ActivityRetainedC, so activity components can use retained-scope
   * bindings.
   */
  @dagger.Module(subcomponents = ActivityC.class)
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Per-activity component, unscoped here. Its four injector interfaces give one inject method
   * each for LoginActivity, MainActivity, OnboardingActivity and SplashActivity; an activity whose
   * interface is not listed here has no inject method on this component. The view-model factory
   * module and entry points let activities reach Hilt's view model factory.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements LoginActivity_GeneratedInjector,
      MainActivity_GeneratedInjector,
      OnboardingActivity_GeneratedInjector,
      SplashActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Makes FragmentC a child of ActivityC so fragments inherit their host activity's bindings.
   */
  @dagger.Module(subcomponents = FragmentC.class)
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Per-fragment component; its only module parents ViewWithFragmentC, and its entry points supply
   * the fragment view model factory and the builder for views inside a fragment.
   */
  @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Component for views whose context is an activity; as a child of ActivityC it sees activity
   * bindings but no fragment bindings.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Places ViewC under ActivityC; views inside fragments use ViewWithFragmentC, declared under
   * FragmentC.
   */
  @dagger.Module(subcomponents = ViewC.class)
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Child of FragmentC, so views created from a fragment see fragment, activity, retained and
   * singleton bindings.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  @dagger.Module(subcomponents = ViewWithFragmentC.class)
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Listed in ActivityRetainedC's modules, which puts ViewModelC under the retained component
   * rather than ActivityC, so view models cannot depend on activity or fragment bindings.
   */
  @dagger.Module(subcomponents = ViewModelC.class)
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Component created per view model. Each BindsModule binds one view model into the class-keyed
   * map HiltViewModelFactory reads through ViewModelFactoriesEntryPoint; a view model with a
   * KeyModule in ActivityRetainedC but no entry here has nothing to be built from.
   */
  @Subcomponent(
      modules = {
          ArticleAiAssistViewModel_HiltModules.BindsModule.class,
          HbAccountSecurityViewModel_HiltModules.BindsModule.class,
          HbArticleViewModel_HiltModules.BindsModule.class,
          HbDiscoverViewModel_HiltModules.BindsModule.class,
          HbEditProfileViewModel_HiltModules.BindsModule.class,
          HbFavoritesViewModel_HiltModules.BindsModule.class,
          HbFeedAddViewModel_HiltModules.BindsModule.class,
          HbFeedsViewModel_HiltModules.BindsModule.class,
          HbMembershipViewModel_HiltModules.BindsModule.class,
          HbOnboardingViewModel_HiltModules.BindsModule.class,
          HbProfileViewModel_HiltModules.BindsModule.class,
          HbSearchViewModel_HiltModules.BindsModule.class,
          HbSettingsViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          LoginViewModel_HiltModules.BindsModule.class,
          RegisterViewModel_HiltModules.BindsModule.class,
          ResetPasswordViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }
}
